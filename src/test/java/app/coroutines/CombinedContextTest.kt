package app.coroutines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CombinedContextTest {
    private data class Tag(val name: String, override val key: Key<*>) : Element {
        override fun toString() = name
    }

    private object A : Key<Tag>
    private object B : Key<Tag>
    private object C : Key<Tag>

    private val a = Tag("a", A)
    private val b = Tag("b", B)
    private val c = Tag("c", C)

    @Test
    fun chainFoldsGetsRemovesAndCompares() {
        val abc = a + b + c
        // fold runs from the oldest element to the newest; toString follows it.
        assertEquals("abc", abc.fold("") { acc, element -> acc + element })
        assertEquals("[a, b, c]", abc.toString())
        assertSame(b, abc[B])
        assertNull((a + c)[B])

        assertEquals("[a, c]", abc.minusKey(B).toString())
        assertSame(a, (a + b).minusKey(B))
        assertSame(abc, abc.minusKey(object : Key<Tag> {}))
        assertSame(EmptyCoroutineContext, a.minusKey(A))

        // An element under a present key replaces the old one and becomes the newest.
        val a2 = Tag("a2", A)
        assertEquals("[b, c, a2]", (abc + a2).toString())
        assertSame(abc, abc + EmptyCoroutineContext)
        assertSame(a, EmptyCoroutineContext + a)

        // equals and hashCode ignore order.
        assertEquals(c + b + a, abc)
        assertEquals((c + b + a).hashCode(), abc.hashCode())
        assertNotEquals(a + b, abc)
        assertNotEquals(a2 + b + c, abc)
    }
}
