/*
 * Holds a file's optional name, its raw bytes and a type string, all as mutable fields.
 */
package com.mivavel.pdj.photodj.api

class FileDataPart(_fileName: String?, _data: ByteArray, _type: String)  {
     var fileName: String? = _fileName
     var data: ByteArray = _data
     var type: String = _type
}
