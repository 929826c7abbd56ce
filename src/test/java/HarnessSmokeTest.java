import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class HarnessSmokeTest {
    @Test
    public void startsTheMidlet() {
        assertNotNull(GameHarness.start());
        GameHarness.shot("smoke");
    }
}
