/*
 * Tests DefaultConfig against an IKAnalyzer.cfg.xml under a config folder relative to the working
 * directory. Each getInstance call is expected to reflect the file as it is at that moment, and
 * the folder is deleted after each test so nothing carries over.
 */
package org.wltea.analyzer.cfg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DefaultConfigTest {

    private static final Path FILE = Path.of("config", "IKAnalyzer.cfg.xml");

    @AfterEach
    void removeConfigFolder() throws Exception {
        FileUtils.deleteDirectory(new File("config"));
    }

    @Test
    void readsDictionaryListsWorkingDirectoryFirst() throws Exception {
        // With no config folder, every dictionary list is expected to be empty.
        Configuration classpath = DefaultConfig.getInstance();
        assertEquals(List.of(), classpath.getMainDictionaries());
        assertEquals(List.of(), classpath.getStopwordsDictionaries());

        Files.createDirectories(FILE.getParent());
        // The main entry "ext.dic; ;more.dic" is expected to be split on semicolons, trimmed, and
        // to lose its blank part, giving ext.dic and more.dic.
        Files.writeString(FILE, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"main\">ext.dic; ;more.dic</entry><entry key=\"quantifier\">q.dic</entry></properties>");
        Configuration config = DefaultConfig.getInstance();
        assertEquals(List.of("ext.dic", "more.dic"), config.getMainDictionaries());
        assertEquals(List.of("q.dic"), config.getQuantifierDictionaries());
        assertEquals(List.of(), config.getStopwordsDictionaries());

        // A file that cannot be parsed as properties XML makes getInstance throw a
        // RuntimeException.
        Files.writeString(FILE, "not xml");
        assertThrows(RuntimeException.class, DefaultConfig::getInstance);
    }
}
