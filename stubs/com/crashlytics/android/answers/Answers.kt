// Stand-in for Crashlytics Answers (an analytics service, not served here): events go to the log.
package com.crashlytics.android.answers

import android.util.Log

class ContentViewEvent {
    val attributes = LinkedHashMap<String, String>()

    fun putContentId(id: String) = apply { attributes["contentId"] = id }

    fun putContentName(name: String) = apply { attributes["contentName"] = name }

    fun putContentType(type: String) = apply { attributes["contentType"] = type }
}

class Answers private constructor() {
    fun logContentView(event: ContentViewEvent) {
        Log.i("Answers", "content view ${event.attributes}")
    }

    companion object {
        private val instance = Answers()

        @JvmStatic
        fun getInstance() = instance
    }
}
