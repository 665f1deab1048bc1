/*
 * Builds a small FileObject folder tree, then checks that flatten returns its files depth first
 * without the empty folder, and that a folder can be indexed by child name.
 */
package de.norlevo.octoapp.engine.models.files

import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.Test

class FileTreeTest {

    @Test
    fun `flatten lists the files of all folders depth first and skips empty folders`() = runBlocking {
        val tree = FileObject.Folder(
            path = "",
            children = listOf(
                FileObject.File(path = "a.gcode"),
                FileObject.Folder(
                    path = "parts",
                    children = listOf(
                        FileObject.Folder(path = "parts/empty"),
                        FileObject.File(path = "parts/b.gcode"),
                    )
                ),
                FileObject.File(path = "c.gcode"),
            )
        )

        // Order follows the children lists: a.gcode, then the contents of parts, then c.gcode;
        // parts/empty has no files and adds nothing.
        assertEquals(listOf("a.gcode", "parts/b.gcode", "c.gcode"), tree.flatten().map { it.path })
        // Inside parts, the child is looked up by its bare name, not its full path.
        assertEquals("b.gcode", (tree["parts"] as FileReference.Folder)["b.gcode"]?.name)
    }
}
