package com.obtevan.myandroidauto.obd

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** The two ends of an adapter link, and the link that owns them. */
class ObdPipe(val input: InputStream, val output: OutputStream, val owner: Closeable)
