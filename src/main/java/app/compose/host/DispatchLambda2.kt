package app.compose.host

import app.lambda.h_2

import g0.l_2
import g0.p
import g0.q1_2
import g0.x1_2

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

import o2.k_2

import q.a0_2

import q0.u_2
import q0.w_2

import r1.c0_2
import r1.d0_2
import r1.f1_2
import r1.x0_2

import s.f0_2

import s0.i_2
import s0.m_2

import s1.i1_2
import s1.v_2

import z0.q_2

/**
 * Kind selects the branch and the type expected for captured; i1 is not stored.
 */
class DispatchLambda2(
    @JvmField val captured: Any?,
    i1: Int,
    @JvmField val kind: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Passes 0 for i1.
     */
    constructor(captured: Any?, kind: Int) : this(captured, 0, kind)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? { return when (kind) {
        0 -> {
            g7.f_2.a(captured as Function0<*>, p1 as l_2, 7)
            Unit
        }
        1 -> { // records qualifying changed objects and resumes a waiting continuation
            val changed = p1 as Set<*>
            val manager = captured as x1_2
            var cont: k6.f_2? = null
            // The scan and t() run under manager.b. The continuation is resumed only after the
            // lock is released, so resumed code never runs while holding it.
            synchronized(manager.b) {
                // Below Idle, the change set is dropped and nothing is resumed.
                if ((manager.r.value as q1_2) >= q1_2.Idle) {
                    val invalidated: a0_2 = manager.g
                    if (changed is i0.f_2) {
                        val backing: a0_2 = changed.a
                        val elements = backing.b
                        val groups = backing.a
                        // Slots are read in groups of eight, one long per group; with fewer than
                        // two longs there is nothing to scan.
                        val end = groups.size - 2
                        if (end >= 0) {
                            var i = 0
                            while (true) {
                                var bits = groups[i]
                                // A group is skipped only when every byte has its high bit set and
                                // its lowest bit clear.
                                if (((bits.inv() shl 7) and bits and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                    // Gives 8 for groups before end and 7 at end, after which the
                                    // loop stops.
                                    val stop = 8 - ((i - end).inv() ushr 31)
                                    repeat(stop) { k ->
                                        if ((bits and 0xff).toInt() < 128) {
                                            val element = elements[(i shl 3) + k]
                                            // Elements that are not w_2 are always recorded; w_2
                                            // elements only when e(1) holds.
                                            if (element !is w_2 || element.e(1)) {
                                                invalidated.a(element)
                                            }
                                        }
                                        bits = bits shr 8
                                    }
                                    if (stop != 8) break
                                }
                                if (i == end) break
                                i++
                            }
                        }
                    } else {
                        for (element in changed) {
                            if (element !is w_2 || element.e(1)) {
                                invalidated.a(element)
                            }
                        }
                    }
                    cont = manager.t()
                }
            }
            if (cont != null) {
                (cont as k6.g_2).resumeWith(Result.success(Unit))
            }
            Unit
        }
        2 -> { // forwards the change set when one of its objects qualifies
            val dv = p1 as Set<*>
            if (dv is i0.f_2) {
                val backing: a0_2 = dv.a
                val elements = backing.b
                val groups = backing.a
                val end = groups.size - 2
                if (end >= 0) {
                    var i = 0
                    while (true) {
                        var bits = groups[i]
                        if (((bits.inv() shl 7) and bits and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                            val stop = 8 - ((i - end).inv() ushr 31)
                            repeat(stop) { k ->
                                if ((bits and 0xff).toInt() < 128) {
                                    val element = elements[(i shl 3) + k]
                                    // The first qualifying element forwards the whole set once and
                                    // ends the scan.
                                    if (element !is w_2 || element.e(4)) {
                                        (captured as m6.c_2).k(dv)
                                        return Unit
                                    }
                                }
                                bits = bits shr 8
                            }
                            if (stop != 8) break
                        }
                        if (i == end) break
                        i++
                    }
                }
                return Unit
            }
            // Other sets follow the same rule, using e(4).
            if (!dv.any { it !is w_2 || it.e(4) }) return Unit
            (captured as m6.c_2).k(dv)
            Unit
        }
        3 -> {
            val value = g0.d_2.N(1)
            (captured as k_2).a(p1 as l_2, value)
            Unit
        }
        4 -> { // appends the change set to the pending notifications
            val values = p1 as Set<*>
            // The new set is merged into pending with compare-and-set, which accepts a null, Set
            // or List; any other value goes to the unexpected-notification path.
            do {
                val observer = captured as u_2
                val pending = observer.b
                val top = pending.get()
                val oldSet = if (top == null) values
                    else if (top is Set<*>) listOf(top, values)
                    else if (top is List<*>) top + listOf(values)
                    else g0.d_2.u("Unexpected notification")
                // On a lost race, the loop merges again from the newer value so concurrent appends
                // are kept.
                if (!pending.compareAndSet(top, oldSet)) continue
                // Dispatch is scheduled only when u_2.a reports it is needed.
                if (u_2.a(observer)) {
                    val dispose = h_2(observer, 17)
                    observer.a.invoke(dispose)
                }
                break
            } while (true)
            Unit
        }
        5 -> { // draws through the snapshot observer when attached, else marks it pending
            val canvas = p1 as q_2
            val layer = p2 as c1.b_2
            val shift = captured as x0_2
            // F records a draw skipped while k.y() is false and is cleared once drawn.
            if (shift.k.y()) {
                val snapshotObserver: f1_2 = (c0_2.a(shift.k) as v_2).snapshotObserver
                snapshotObserver.a(shift, r1.i0_2.c, d0_2(shift, canvas, layer, 1))
                shift.F = false
            } else {
                shift.F = true
            }
            Unit
        }
        6 -> {
            val value = g0.d_2.N(1)
            (captured as f0_2).a(p1 as l_2, value)
            Unit
        }
        7 -> { // folds elements, materializing the factory-based ones
            val acc = p1 as s0.l_2
            var element: s0.l_2 = p2 as s0.j
            // Factory elements are replaced by the factory's result, invoked with the composer;
            // other elements are folded unchanged.
            if (element is s0.g_2) {
                val factory = element.a
                val composer = captured as l_2
                element = m_2.a(composer, (factory as a6.c_2).invoke(i_2.a, composer, 0) as s0.l_2)
            }
            acc.c(element)
        }
        8 -> { // skips when nothing changed, otherwise runs the captured content
            val composer = p1 as l_2
            // Content is skipped only when the low two bits of p2 equal 2 and C() agrees.
            if (((p2 as Number).toInt() and 3) == 2 && (composer as p).C()) {
                (composer as p).P()
            } else {
                (captured as s1.a_2).a(composer, 0)
            }
            Unit
        }
        9 -> {
            val value = g0.d_2.N(1)
            (captured as i1_2).a(p1 as l_2, value)
            Unit
        }
        10 -> {
            val value = g0.d_2.N(1)
            w.n_2.a(captured as s0.l_2, p1 as l_2, value)
            Unit
        }
        11 -> { // offset along the second axis from the captured bias
            val maxWidth = (p1 as k2.i_2).a.toInt()
            // With width 100, a bias of -1 gives 0, 0 gives 50, and 1 gives 100.
            val scaleX = (captured as s0.c_2).a + 1
            val scaledWidth = g7.f_2.c(0, Math.round(scaleX * (0.5f * maxWidth)))
            k2.g_2(scaledWidth)
        }
        12 -> { // offset along the first axis from the captured alignment
            // Only the upper 32 bits of a are passed to the alignment, with p2.
            val shifted = (p1 as k2.i_2).a shr 32
            val scaledWidth = (captured as s0.b_2).a(shifted.toInt(), p2 as k2.j)
            val width = g7.f_2.c(scaledWidth, 0)
            k2.g_2(width)
        }
        else -> {
            val value = g0.d_2.N(1)
            (captured as z.n_2).a(p1 as l_2, value)
            Unit
        }
    }
    }
}
