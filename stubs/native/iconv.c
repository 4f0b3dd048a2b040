/*
 * Stand-in for the native "iconv" library (libiconv.so) that the ZBar scanner's Android bundle
 * ships. QuestTask's static block calls System.loadLibrary("iconv"); this file is compiled with
 * `cc -shared -fPIC` into target/native/libiconv.so only so that the load succeeds. The barcode
 * scanner stand-in (stubs/java/net/sourceforge/zbar) needs no native code, so it is empty.
 */
