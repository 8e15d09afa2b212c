package com.sellero.driver.network

import com.squareup.moshi.JsonReader
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ISO8601DateAdapterTest {
    private fun read(json: String) = ISO8601DateAdapter().fromJson(JsonReader.of(Buffer().writeUtf8(json)))

    @Test
    fun readsOffsetDatesEpochMillisAndEmptyAsNull() {
        assertEquals(1546300800000L, read("\"2019-01-01T00:00:00+0000\"")!!.time)
        assertEquals(1234L, read("1234")!!.time)
        assertNull(read("\"\""))
        assertNull(read("null"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsOtherTokens() {
        read("true")
    }
}
