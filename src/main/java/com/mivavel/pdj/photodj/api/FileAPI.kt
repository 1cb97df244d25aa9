/*
 * Stores albums as pipe-separated CSV text files in the app's private "albums" directory, and
 * imports an album from a zipped CSV opened by URI. In every parsed file, row 0 holds the album
 * name in its fourth column, and each later row gives one slide's local id in its first column.
 * The asynchronous methods do their file work in GlobalScope coroutines and post results back
 * through callbacks on the main thread. getFile and getCustomFile instead read on the caller's
 * thread. The on-disk file name serves as the album's uniqId, so saving, deleting and loading all
 * locate a file by it.
 */
package com.mivavel.pdj.photodj.api

import android.content.Context
import android.net.Uri
import com.mivavel.pdj.photodj.ui.albums.Album
import com.mivavel.pdj.photodj.ui.albums.Slide
import com.opencsv.CSVParserBuilder
import com.opencsv.CSVReaderBuilder
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import timber.log.Timber

object FileAPI {
    private const val CUSTOM_DIR = "albums"

    /**
     * The dir argument is ignored; the lookup always goes to the albums directory through
     * getCustomFile, which returns null on any read or parse error.
     */
    fun getFile(dir: String, name: String, context: Context): Album? {
        return getCustomFile(name, context)
    }

    /**
     * The created value is epoch milliseconds, so 0 gives midnight UTC of 1 January 1970.
     */
    private fun makeFileFromHeader(
        fileName: String,
        created: Long
    ): Album {
        val file = Album(
            name = fileName
        )

        file.dateCreated = Date(created)
        return file
    }

    fun openFile(
        context: Context,
        uri: Uri,
        onSuccess: (Album) -> Unit,
        onFail: () -> Unit = {}
    ) {
        // The outer coroutine starts on Main and the async block moves stream and CSV work to IO;
        // each callback is relaunched on Main so callers can touch UI.
        GlobalScope.launch(Dispatchers.Main) {
            async(Dispatchers.IO) {
                try {
                    //OPEN INPUT STREAM
                    val inputStream = context.contentResolver.openInputStream(uri)
                    // A provider can return null instead of throwing, and that case is reported
                    // through onFail.
                    if(inputStream!=null) {
                        //OPEN ZIP INPUT STREAM
                        val zis = ZipInputStream(BufferedInputStream(inputStream), Charsets.UTF_8)
                        // only the first entry of the archive is read
                        val ze: ZipEntry = zis.nextEntry

                        val dateFormat = SimpleDateFormat("M/dd/yy", Locale.getDefault())
                        //CSV SEPARATOR IS '|'
                        val parser = CSVParserBuilder().withSeparator('|').build()
                        // The reader wraps the zip stream, so it sees only the bytes of the
                        // current entry; for example, a header row "a|b|c|Trip" yields the name
                        // "Trip".
                        val reader = CSVReaderBuilder(InputStreamReader(zis)).withCSVParser(parser).build()//CSV READER
                        val allRows = reader.use { it.readAll() }//HERE ARE CSV LINES/ALL ROWS

                        // Imports get a fresh timestamp id rather than any name from the archive,
                        // so a later save writes a new file instead of replacing an existing
                        // album.
                        val file = Album(
                            uniqId = generateUniqId(),
                            name = allRows[0][3],//NAME
                            dateCreated = Date()//ADD DATE
                        )

                        // With only a header row, the range is 1..0, which is empty, so the album
                        // has no slides.
                        for (index in 1..allRows.lastIndex) {
                            val slide = Slide(
                                localId = allRows[index][0]
                            )

                            file.slides.add(slide)
                        }

                        zis.close()
                        reader.close()//CLOSE READER
                        launch(Dispatchers.Main) {
                            onSuccess.invoke(file)
                        }
                    } else launch(Dispatchers.Main) { onFail.invoke() }
                }catch (e:Exception) {
                    // Any failure ends here. Examples are an archive with no entries (a null
                    // nextEntry assigned to a non-null type throws), an empty CSV, or a header
                    // with fewer than four columns.
                    launch(Dispatchers.Main) {
                        onFail.invoke()
                    }
                }
            }
        }

    }

    /**
     * The id is epoch milliseconds plus ".csv"; for example, 1000 gives "1000.csv". The suffix is
     * what getCustomFiles filters on.
     */
    private fun generateUniqId(): String {
        return "${System.currentTimeMillis()}.csv"
    }

    fun saveTextFile(
        context: Context,
        file: Album?,
        onSuccess: (Boolean) -> Unit = {},
    ) {
        Timber.d("saveTextFile()=>")
        // A null album is reported as false at once on the caller's thread, and no coroutine is
        // started.
        if(file == null) {
            onSuccess.invoke(false)
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            async(Dispatchers.IO) {
                val fileDirectory = context.getDir("albums", Context.MODE_PRIVATE)
                // An empty uniqId gets a new timestamp name; otherwise the existing name is
                // reused, so the save overwrites that album's file.
                val fileName = if(file.uniqId.isEmpty()) {
                    generateUniqId()
                } else {
                    file.uniqId
                }
                try {
                    Timber.d("saveTextFile()=>${file.serializeForFile()}")
                    // use closes the stream even if write throws. The text from serializeForFile
                    // is written as UTF-8 bytes, and a failure is reported as false.
                    FileOutputStream("${fileDirectory.absolutePath}/${fileName}").use { output ->
                        output.write(file.serializeForFile().toByteArray())
                        output.close()
                    }
                    launch(Dispatchers.Main) {
                        onSuccess.invoke(true)
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    launch(Dispatchers.Main) {
                        onSuccess.invoke(false)
                    }
                }
            }
        }
    }


    fun deleteFile(
        context: Context,
        file: Album,
        onSuccess: () -> Unit,
    ) {
        // Errors are only printed and onSuccess still runs on Main. File.delete returns false
        // rather than throwing when nothing is removed, so the callback does not confirm deletion.
        GlobalScope.launch(Dispatchers.Default) {
            try {
                val fileDirectory = context.getDir("albums", Context.MODE_PRIVATE)
                val myFile = File("${fileDirectory.absolutePath}/${file.uniqId}")
                myFile.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            launch(Dispatchers.Main) {
                onSuccess.invoke()
            }
        }
    }

    /**
     * The name argument is unused; the method only logs the entries returned by fileList, which
     * lists the app's files directory rather than the albums directory.
     */
    fun readTextFile(context: Context, name: String) {
        GlobalScope.launch(Dispatchers.Default) {
            context.fileList()?.forEach {
                Timber.d("readTextFile=>$it")
            }
        }
    }


    fun getCustomFilesDirectory(context: Context, onSuccess: (String) -> Unit) {
        // The buffer is filled in the coroutine and read afterwards, so the callback gets one
        // absolute path per line, each ending in a newline.
        val returnValue = StringBuffer()
        GlobalScope.launch(Dispatchers.Default) {
            try {
                val fileDirectory = context.getDir(CUSTOM_DIR, Context.MODE_PRIVATE)
                // listFiles returns null if the directory cannot be listed, which leaves the
                // string empty.
                fileDirectory.listFiles()?.forEach {
                    returnValue.append("${it.absolutePath}\n")
                }
                launch(Dispatchers.Main) {
                    onSuccess.invoke(returnValue.toString())
                }
            } catch (exception: Exception) {
                // On an exception, any paths appended before the failure are still delivered.
                launch(Dispatchers.Main) {
                    onSuccess.invoke(returnValue.toString())
                }
            }
        }
    }


    /**
     * The albums are parsed in listing order and returned together, each taking its uniqId from
     * the file name and its date from the file's modification time.
     */
    fun getCustomFiles(context: Context, onSuccess: (ArrayList<Album>) -> Unit) {
        GlobalScope.launch(Dispatchers.Default) {
            try {
                val returnValue = arrayListOf<Album>()
                val fileDirectory = context.getDir(CUSTOM_DIR, Context.MODE_PRIVATE)
                fileDirectory.listFiles()?.filter {
                    Timber.d("getCustomFiles->${it.absolutePath}")
                    // Only names ending in ".csv" are parsed, which matches the ids produced by
                    // generateUniqId.
                    it.absolutePath.endsWith(".csv")
                }?.forEach {
                    val parser = CSVParserBuilder().withSeparator('|').build()
                    val reader = CSVReaderBuilder(InputStreamReader(FileInputStream(it.absolutePath))).withCSVParser(parser).build()
                    val allRows = reader.use { csv -> csv.readAll() }
                    //name then array list of uri
                    val file = Album(
                        uniqId = it.name,
                        name = allRows[0][3],//NAME
                        dateCreated = Date(it.lastModified())//ADD DATE
                    )

                    // Each later row adds one slide in file order; a blank or short row still
                    // throws if column 0 is missing.
                    for (index in 1..allRows.lastIndex) {
                        val slide = Slide(
                            localId = allRows[index][0]
                        )
                        file.slides.add(slide)

                    }
                    Timber.d("getCustomFiles(size)->${file.slides.size}")
                    reader.close()//CLOSE READER


                    returnValue.add( file)
                }

                launch(Dispatchers.Main) {
                    onSuccess.invoke(returnValue)
                }
            } catch (exception: Exception) {
                // One malformed file discards the whole result, and callers receive an empty list.
                launch(Dispatchers.Main) {
                    onSuccess.invoke(arrayListOf())
                }
            }
        }
    }


    /**
     * Parses a single album synchronously, using the same row layout as getCustomFiles. A missing
     * file or a bad header gives null, so callers must handle that case.
     */
    fun getCustomFile(name: String, context: Context): Album? {
        return try {
            val fileDirectory = context.getDir(CUSTOM_DIR, Context.MODE_PRIVATE)
            val file = File("${fileDirectory.absolutePath}/${name}")
            val dateFormat = SimpleDateFormat("M/dd/yy")

            val parser = CSVParserBuilder().withSeparator('|').build()
            val reader = CSVReaderBuilder(InputStreamReader(FileInputStream(file.absolutePath))).withCSVParser(parser).build()
            val allRows = reader.use { it.readAll() }
            //name then array list of uri
            val returnValue = Album(
                uniqId = file.name,
                name = allRows[0][3],//NAME
                dateCreated = Date(file.lastModified())//ADD DATE
            )

            // Slides keep file order because rows are appended one by one after the header.
            for (index in 1..allRows.lastIndex) {
                val slide = Slide(
                    localId = allRows[index][0]
                )
                returnValue.slides.add(slide)

            }

            reader.close()//CLOSE READER


            returnValue


        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
    }
}
