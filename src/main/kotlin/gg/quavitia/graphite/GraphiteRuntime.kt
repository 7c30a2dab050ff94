/*
 * Two global flags: active starts false, vsync starts true.
 */
package gg.quavitia.graphite

object GraphiteRuntime {
    var active: Boolean = false

    var vsync: Boolean = true
}
