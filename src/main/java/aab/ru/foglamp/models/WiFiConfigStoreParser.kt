package aab.ru.foglamp.models

import aab.ru.foglamp.utils.unquoted
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/**
 * Reads the networks of Android's WifiConfigStore.xml: each <Network> gives one item with its
 * SSID and PreSharedKey strings, unquoted.
 */
object WiFiConfigStoreParser {
    fun parseFile(inputStream: InputStream): List<WiFiConfigStoreItem> = inputStream.use { stream ->
        val parser = Xml.newPullParser()
        parser.setInput(stream, null)
        val list = mutableListOf<WiFiConfigStoreItem>()
        var item: WiFiConfigStoreItem? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "Network") {
                item?.let { list.add(it) }
                item = null
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "Network" -> item = WiFiConfigStoreItem()
                "string" -> when (parser.getAttributeValue(null, "name")) {
                    "SSID" -> item = item?.copy(ssid = parser.nextText().unquoted())
                    "PreSharedKey" -> item = item?.copy(preSharedKey = parser.nextText().unquoted())
                }
            }
        }
        list
    }
}
