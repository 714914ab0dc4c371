// Stand-ins for the stdlib's Ref.ObjectRef (x_2) and Ref.BooleanRef (t_2) with field a.
package kotlin.jvm.internal

class x_2 {
    @JvmField var a: Any? = null
}

class t_2(initial: Int = 0) {
    @JvmField var a: Boolean = initial != 0
}
