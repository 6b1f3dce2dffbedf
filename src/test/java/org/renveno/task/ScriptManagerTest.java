/*
 * Each test writes script text to a temporary file and runs it with a new ScriptManager, passing
 * the parent "parent" and the given arguments. It then compares getScriptOutput: the printed line
 * for a Python file, the return value for the Jython and Java classes. A Java class with an empty
 * body must fail with a message that names it.
 */
package org.renveno.task;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.BaseException;

/**
 * The three kinds of script ScriptManager runs: a plain Python file, a Jython class extending
 * Script and a Java class compiled at run time.
 */
public class ScriptManagerTest {

    @TempDir
    Path dir;

    /**
     * Uses a fresh manager on each call, so no output carries over between runs.
     */
    String run(String name, String text, Object[] args) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, text);
        ScriptManager manager = new ScriptManager();
        manager.runScript(file.toString(), "parent", args, true);
        return manager.getScriptOutput();
    }

    @Test
    public void pythonFileGetsArgumentsAndItsOutputIsReturned() throws Exception {
        // Python 2 print syntax. sys.argv[1] and sys.argv[2] are 3 and 4, so the line is "put 7"
        // with a newline, which trim drops.
        assertEquals("put 7", run("add.py", "import sys\nprint 'put', int(sys.argv[1]) + int(sys.argv[2])\n", new Object[]{3, 4}).trim());
    }

    @Test
    public void jythonClassScriptRunsWithParentAndArguments() throws Exception {
        String text = "from org.renveno.task import Script\n"
                + "class Greet(Script):\n"
                + "    def run(self, parent, args):\n"
                + "        return parent + ' ' + args[0]\n";
        // The return value, parent joined with args[0], becomes the output as it is, with no
        // newline.
        assertEquals("parent hello", run("Greet.jy", text, new Object[]{"hello"}));
    }

    @Test
    public void javaScriptIsCompiledAndAFailureSaysWhere() throws Exception {
        String text = "public class Twice extends org.renveno.task.Script {\n"
                + "    protected Object run(Object parent, Object[] args) { return String.valueOf(2 * (Integer) args[0]); }\n"
                + "}\n";
        // 21 times 2, returned as the string "42".
        assertEquals("42", run("Twice.java", text, new Object[]{21}));
        // Broken has an empty body, and the exception message must name it.
        BaseException ex = assertThrows(BaseException.class, () -> run("Broken.java", "public class Broken extends org.renveno.task.Script { }", null));
        assertTrue(ex.getMessage().contains("Broken"), ex.getMessage());
    }
}
