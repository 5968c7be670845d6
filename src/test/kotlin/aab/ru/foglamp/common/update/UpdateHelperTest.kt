/*
 * Checks convertBytesToMeasure: 1024 stays in bytes, 1536 becomes 1.5 KB, and the true flag
 * switches to the Cyrillic unit label.
 */
package aab.ru.foglamp.common.update

import aab.ru.foglamp.common.update.model.common.convertBytesToMeasure
import org.junit.Assert.assertEquals
import org.junit.Test

class UpdateHelperTest {
    @Test
    fun sizeTextSwitchesUnitAboveOneUnit() {
        assertEquals("1024 Bytes", 1024L.convertBytesToMeasure(false))
        assertEquals("1.5 KB", 1536L.convertBytesToMeasure(false))
        assertEquals("1.5 КБайт", 1536L.convertBytesToMeasure(true))
    }
}
