package app.compose.host

import android.graphics.Canvas
import android.view.DragEvent

import androidx.activity.b0_2
import androidx.lifecycle.w_2

import app.compose.host.a_2
import app.compose.host.d_2

import g0.e1_2
import g0.h1_2

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

import n2.o_2

import r1.k0_2
import r1.m1
import r1.n1_2
import r1.z_2

import s.i_2
import s.k_2

import s1.v_2

import w.c0_2
import w.d0_2
import w.f0_2

import x0.p

import z0.q_2

/**
 * Kind selects the branch, and the types of first, second and third depend on it; a mismatched
 * capture fails with a ClassCastException at the cast.
 */
class DispatchLambda1(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Function1<Any?, Any?> {

    /**
     * Fixes kind to 7, the focus-search branch, with the start node, focus owner and callback in
     * that order.
     */
    constructor(
        focusTarget: p,
        focusOwner: androidx.compose.ui.focus.a_2,
        onFound: Function1<*, *>,
    ) : this(focusTarget, focusOwner, onFound, 7)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? { return when (kind) {
        0 -> { // registers the callback and hands back its disposal handle
            val owner = first as b0_2
            val lifecycleOwner = second as w_2
            val observer = third as d_2
            owner.a(lifecycleOwner, observer)
            a_2(observer, 0)
        }
        1 -> { // draws the held view onto the canvas while it is not gone
            val native: q_2 = (arg as b1.d_2).s().h()
            val node = first as o_2
            // A gone view is neither drawn nor flagged, so u keeps its prior value.
            if (node.view.visibility == android.view.View.GONE) return Unit
            // u is true only around the draw and is reset afterwards, including when no owner is
            // found.
            node.u = true
            val owner = (second as z_2).i as? v_2
            if (owner != null) {
                val canvas: Canvas = z0.e_2.a(native)
                owner.androidViewsHandler
                (third as o_2).draw(canvas)
            }
            node.u = false
            Unit
        }
        2 -> { // syncs the target value and marks the change
            val holder = arg as i_2
            val state = first as s.c_2
            s.d_2.k(holder, state.c)
            val field: h1_2 = holder.d
            val i = s.c_2.a(state, field.value)
            // Nothing is written and third is not flagged unless a differs from the field value,
            // so an unchanged value fires no state writes and no callback.
            if (i != field.value) {
                state.c.b.setValue(i)
                (second as k_2).b.setValue(i)
                holder.h.setValue(false)
                (holder.c as Function0<*>).invoke()
                (third as Ref.BooleanRef).element = true
            }
            Unit
        }
        3 -> { // stops at the first node hit by the drag position
            val node = arg as n1_2
            val pointer = node as v0.d_2
            val dispatched = (c5.a_2.I(second as v0.d_2) as v_2).dragAndDropManager
                .let { it as s1.n1_2 }
                .b.contains(pointer)

            // Nodes outside the manager's set are passed over without testing the drag position.
            if (!dispatched) return m1.ContinueTraversal
            val drag = (third as l1.h_2).b as DragEvent
            // The first node containing the point is stored in first.element, and cancelling stops later
            // nodes from overwriting it.
            return if (j3.a_2.e(pointer, b.a_2.c(drag.x, drag.y))) {
                (first as Ref.ObjectRef<Any?>).element = node
                m1.CancelTraversal
            } else m1.ContinueTraversal
        }
        4 -> { // places the child at the scaled offset
            val drawObj2 = arg as p1.p
            val scope = first as w.b0_2
            val density = third as k0_2
            val placeable = second as p1.q_2
            // Flag p picks f or d; both get the same offsets, converted to pixels by density.A.
            if (scope.p) p1.p.f(drawObj2, placeable, density.A(scope.n), density.A(scope.o))
            else p1.p.d(drawObj2, placeable, density.A(scope.n), density.A(scope.o))
            Unit
        }
        5 -> { // places the child at the scaled offset
            val drawObj3 = arg as p1.p
            val scope = first as c0_2
            val density = third as k0_2
            val placeable = second as p1.q_2
            if (scope.r) p1.p.f(drawObj3, placeable, density.A(scope.n), density.A(scope.o))
            else p1.p.d(drawObj3, placeable, density.A(scope.n), density.A(scope.o))
            Unit
        }
        6 -> { // places the child at the offset resolved for the layout direction
            val drawObj4 = arg as p1.p
            val scope = third as f0_2
            val padding: d0_2 = scope.n
            val density = second as k0_2
            // Only the horizontal offset depends on layoutDirection; the vertical one does not.
            val leftPx = density.A(padding.c(density.layoutDirection))
            val topPx = density.A(scope.n.b())
            p1.p.d(drawObj4, first as p1.q_2, leftPx, topPx)
            Unit
        }
        7 -> { // skips the start node, fails at the root, otherwise asks the callback
            val target = arg as p
            // The start node never reaches the callback and yields false.
            if (target == first as p) {
                return false
            }
            // Reaching the owner's root node is an error rather than a result.
            if (target == (second as androidx.compose.ui.focus.a_2).d) {
                throw IllegalStateException("Focus search landed at the root.")
            }
            (third as Function1<p, Boolean>)(target)
        }
        else -> { // combines the parts selected by the flag bits and applies the result
            val node = arg as z.j
            val node9 = second as z1.d_2
            val holder = node9.a
            val null2 = (holder as z1.j).a()?.a
            val enters2 = third as z.h_2
            val enters3: e1_2 = enters2.a
            // Bits 1, 2 and 4 of g() add parts b, c and d; part a is used whenever present. For
            // example, g()=5 combines a, b and d.
            val null4 = if ((enters3.g() and 1) != 0) (holder as z1.j).a()?.b else null

            // Parts are joined in the order a, b, c, d through c, and null parts are skipped.
            val final02 = if (null2 == null) null4 else null2.c(null4)
            val c11 = if ((enters3.g() and 2) != 0) (holder as z1.j).a()?.c else null
            val c21 = if (final02 == null) c11 else final02.c(c11)
            val finalMod = if ((enters3.g() and 4) != 0) (holder as z1.j).a()?.d else null
            val finalkBits = if (c21 == null) finalMod else c21.c(finalMod)
            // When every selected part is null, nothing is applied.
            if (finalkBits != null) {
                node.a.a(finalkBits, node9.b, node9.c)
            }
            Unit
        }
    }
    }
}
