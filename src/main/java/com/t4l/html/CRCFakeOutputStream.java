package com.t4l.html;

/** Discards what is written, keeping only its size and CRC32 (the same stream the zip writer uses). */
class CRCFakeOutputStream extends com.t4l.xml.CRCFakeOutputStream {
}
