package obvotia.normalDiscGolf.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import obvotia.normalDiscGolf.PluginTest;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {
    @Test
    void enabledPluginAnswersHelp() {
        run("join Alice", "tick 2", "Alice /ndg help");
        assertTrue(chat("Alice").contains("/ndg queue"), chat("Alice"));
    }
}
