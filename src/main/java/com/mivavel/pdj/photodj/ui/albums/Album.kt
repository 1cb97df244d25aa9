/*
 * Holds an album's id, name, creation date, ordered slide list and selection flag. It can turn
 * itself into a line-based text form or into a short, locale-styled date.
 */
package com.mivavel.pdj.photodj.ui.albums

import java.text.SimpleDateFormat
import java.util.Date

import timber.log.Timber

data class Album(
    var uniqId: String = "",
    var name: String = "",
    var dateCreated: Date = Date(),
    var slides: MutableList<Slide> = mutableListOf(),
    var selected: Boolean = false
) {
   /**
    * The output is a header line ending with the album name, then one slide localId per line in
    * list order. An album with two slides gives three lines, and an empty album gives only the
    * header.
    */
   fun serializeForFile(): String {
        val sb = StringBuilder()

        // Adiciona os detalhes iniciais
        sb.append("localId|slideName|slideDetails|" + this.name + "\n")

        // Adiciona o localId de cada slide
        for (slide in this.slides) {
            sb.append(slide.localId + "\n")
        }

        // Constrói a string final
        Timber.d("serializeForFile()=>${sb.toString()}")
        return sb.toString()
    }

    fun formattedDate(): String {
        val dateFormatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT)
        return dateFormatter.format(dateCreated)
    }
}
