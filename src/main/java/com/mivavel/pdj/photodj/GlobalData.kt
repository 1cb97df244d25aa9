package com.mivavel.pdj.photodj

import com.mivavel.pdj.photodj.ui.albums.Album
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.PickModel

/**
 * State shared by the screens of one app run.
 */
object GlobalData {
    var model: PickModel? = null
    var selectedAlbum: Album? = null
    /** Session id from the viewer's QR code; empty until a code is scanned. */
    var sessionId: String = ""
    /** Optional fourth field of the viewer's QR code; "v2" presents over WebRTC. */
    var versionCode: String = ""
    /** This device's WiFi address, null while none is known. */
    var address: String? = null
    /** Base URL of the event server that ends sessions and relays WebRTC negotiation. */
    var eventHost: String = "https://eventhost.example"
    /** Base URL of the slides server that the viewer screen connects to. */
    var slidesHost: String = "https://slides-server.example"
}
