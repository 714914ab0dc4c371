// Stand-in for an enum's ordinal.
package enums

object EnumOrdinals {
    @JvmStatic fun ordinalOf(value: Enum<*>): Int = value.ordinal
}
