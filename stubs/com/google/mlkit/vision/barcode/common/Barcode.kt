// Stand-in for ML Kit's Barcode (not served here): a scanned code and its text.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
