// Stand-in for a three-argument function (a composed modifier's factory) under its short name.
package a6

typealias c_2 = Function3<Any?, Any?, Any?, Any?>
