/*
 * Pairs optional image bytes, held in a byte stream, with their MIME type string.
 */
package com.mivavel.pdj.photodj.api

import java.io.ByteArrayOutputStream

data class ImageMetaData(val data: ByteArrayOutputStream?, val mimeType: String)
