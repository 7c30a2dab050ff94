package gg.quavitia.graphite.utils

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.render.textures.GraphiteImage
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap
import java.lang.management.ManagementFactory
import org.slf4j.LoggerFactory

/**
 * Lightweight per-frame CPU profiler for Graphite.
 *
 * Collects CPU time for named sections and event counters while a frame is recorded,
 * then prints a summary line every five seconds together with GPU and allocator memory stats
 * and the recorded gauges. Frames slower than `graphite.profiler.spikeMs` (default 25) are logged on their own.
 *
 * The profiler is opt-in: set the Java system property `graphite.profiler` to "true" to enable.
 * When disabled every call returns after a single branch, so instrumentation
 * can stay in the hot path.
 */
object FrameProfiler {
    private val sections = LinkedHashMap<String, Section>()
    private val counters = Object2IntLinkedOpenHashMap<String>()
    private val frameCounters = Object2IntLinkedOpenHashMap<String>()

    @JvmStatic
    val enabled: Boolean = System.getProperty("graphite.profiler", "false").toBoolean()

    private var frames = 0
    private var windowStartNanos = 0L
    private var lastFrameStartNanos = 0L
    private var totalFrameNanos = 0L
    private var maxFrameNanos = 0L

    /**
     * A non-numeric value falls back to 25 ms. For example, "16.6" gives 16,600,000 ns.
     */
    private val spikeThresholdNanos = (System.getProperty("graphite.profiler.spikeMs", "25").toDoubleOrNull() ?: 25.0).let { (it * 1_000_000.0).toLong() }
    private var lastSpikeLogNanos = 0L
    private var lastGcMillis = 0L
    private val gcBeans = ManagementFactory.getGarbageCollectorMXBeans()

    /**
     * Marks the start of a new frame. Call before any section of the frame is recorded.
     * Attributes the previous frame's duration towards the running window totals.
     */
    @JvmStatic
    fun onFrameStart() {
        if (!enabled) return

        val now = System.nanoTime()

        // The first call has no previous frame, so it only records the start time.
        if (lastFrameStartNanos != 0L) {
            val dt = now - lastFrameStartNanos
            totalFrameNanos += dt
            if (dt > maxFrameNanos) {
                maxFrameNanos = dt
            }
            frames++

            if (dt >= spikeThresholdNanos && now - lastSpikeLogNanos >= SPIKE_LOG_MIN_INTERVAL_NANOS) {
                // Spike lines are throttled to one per 250 ms. This runs before the per-frame
                // reset below because logSpike reads the finished frame's section times and
                // counters.
                lastSpikeLogNanos = now
                logSpike(dt)
            }
        }

        for (it in sections.values) {
            it.frameNanos = 0L
            it.frameCount = 0
        }
        frameCounters.clear()
        // Baseline for the next frame's GC delta in logSpike.
        lastGcMillis = totalGcMillis()

        lastFrameStartNanos = now
        // The first frame only opens the window. Reports run at frame start, after the previous
        // frame has been counted.
        if (windowStartNanos == 0L) {
            windowStartNanos = now
        } else if (now - windowStartNanos >= REPORT_INTERVAL_NANOS && frames > 0) {
            report(now)
        }
    }

    /** Returns a start token for [end]. Returns 0 when profiling is disabled (cheap). */
    @JvmStatic
    fun begin(): Long = if (enabled) System.nanoTime() else 0L

    /** Accumulates the time elapsed since [startNanos] into the given named section. */
    @JvmStatic
    fun end(name: String, startNanos: Long) {
        // A zero token comes from begin while profiling is disabled and is ignored.
        if (!enabled || startNanos == 0L) return

        val elapsed = System.nanoTime() - startNanos

        val section = sections.getOrPut(name) { Section() }
        section.totalNanos += elapsed
        section.count++
        section.frameNanos += elapsed
        section.frameCount++
    }

    /** Increments the named counter by one, both for the report window and the current frame. */
    @JvmStatic
    fun count(name: String) {
        if (!enabled) return

        counters.addTo(name, 1)
        frameCounters.addTo(name, 1)
    }

    /** Records an absolute gauge value to be printed with the periodic report. */
    @JvmStatic
    fun gauge(name: String, value: Long) {
        if (!enabled) return

        gauges[name] = value
    }

    private val gauges = LinkedHashMap<String, Long>()

    private const val SPIKE_LOG_MIN_INTERVAL_NANOS = 250_000_000L

    private fun logSpike(frameNanos: Long) {
        val msg = StringBuilder()

        msg.append("[spike] frame %.1fms".format(frameNanos / 1_000_000.0))

        var attributed = 0L
        for ((name, it) in sections) {
            if (it.frameNanos <= 0L) continue

            attributed += it.frameNanos
            msg.append(" | %s %.1fms".format(name, it.frameNanos / 1_000_000.0))
            if (it.frameCount > 1) msg.append(" x").append(it.frameCount)
        }
        // Time spent outside every section. Nested sections are counted twice, so this can go
        // negative.
        msg.append(" | other %.1fms".format((frameNanos - attributed) / 1_000_000.0))

        val gcDeltaMs = totalGcMillis() - lastGcMillis
        if (gcDeltaMs > 0L) msg.append(" | gc +").append(gcDeltaMs).append("ms")

        for ((name, value) in frameCounters) {
            if (value > 0) msg.append(" | ").append(name).append(' ').append(value)
        }

        LOG.info(msg.toString())
    }

    private fun totalGcMillis(): Long {
        var total = 0L
        for (bean in gcBeans) {
            val t = bean.collectionTime
            // Beans that cannot report a collection time return -1, and those are skipped.
            if (t > 0L) total += t
        }
        return total
    }

    private fun report(now: Long) {
        // frames is nonzero here because onFrameStart checks it. For example, 300 frames over 5 s
        // gives 60 fps.
        val fps = frames * 1_000_000_000.0 / (now - windowStartNanos)
        val avgFrameMs = totalFrameNanos / frames / 1_000_000.0
        val maxFrameMs = maxFrameNanos / 1_000_000.0

        val msg = StringBuilder()

        msg.append("%.0f fps | frame avg %.2fms max %.2fms".format(fps, avgFrameMs, maxFrameMs))

        for ((name, it) in sections) {
            // Averaged over every frame in the window, including frames where the section never
            // ran.
            msg.append(" | %s %.2fms".format(name, it.totalNanos / frames / 1_000_000.0))
            // Shows calls per frame when it is not exactly one. For example, 600 calls in 300
            // frames prints x2.0.
            if (it.count != frames) {
                msg.append(" x%.1f".format(it.count.toDouble() / frames))
            }
        }

        for ((name, value) in counters) {
            msg.append(" | %s %.0f/f".format(name, value.toDouble() / frames))
        }

        msg.append(" | gpu.buffers ").append(formatBytes(GpuBuffer.liveBytes))
        msg.append(" | gpu.images ").append(formatBytes(GraphiteImage.liveBytes)).append(" (").append(GraphiteImage.liveCount).append(')')

        val vma = GraphiteVK.allocator.statistics()
        msg.append(" | vma.live ").append(formatBytes(vma.getAllocationBytes())).append(" (").append(vma.getAllocationCount()).append(')')
        msg.append(" | vma.blocks ").append(formatBytes(vma.getBlockBytes())).append(" (").append(vma.getBlockCount()).append(')')

        for ((name, value) in gauges) {
            // Gauges are always printed as MiB and are never cleared, so the last value repeats
            // until it is overwritten.
            msg.append(" | ").append(name).append(' ').append(formatBytes(value))
        }

        LOG.info(msg.toString())

        // Sections are dropped rather than zeroed, so names not used in a window vanish from the
        // next report.
        sections.clear()
        counters.clear()
        frameCounters.clear()
        frames = 0
        totalFrameNanos = 0L
        maxFrameNanos = 0L
        windowStartNanos = now
    }

    private fun formatBytes(bytes: Long): String =
        "%.1fMiB".format(bytes / (1024.0 * 1024.0))

    private class Section {
        var totalNanos = 0L
        var count = 0

        var frameNanos = 0L
        var frameCount = 0
    }

    private const val REPORT_INTERVAL_NANOS = 5_000_000_000L
    private val LOG = LoggerFactory.getLogger("graphite/profiler")
}
