// Stand-ins for Compose text classes under short names: an annotated range (d_2) and a link
// annotation (j).
package z1

typealias d_2 = androidx.compose.ui.text.AnnotatedString.Range<*>
typealias j = androidx.compose.ui.text.LinkAnnotation
