package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The portal's error paths: a page the server does not have, a malformed page, and a tab whose
 * home page fails, an SMS that the device cannot send; the error shows on the page, and back returns to the page before (or, with no
 * page yet, to the home grid).
 */
class PortalErrorTest {
    @Test
    void missingAndMalformedPages() throws Exception {
        // a copy of stubs/ where story 1 and the music home are missing and story 2 is malformed
        Path stubs = Files.createTempDirectory("stubs");
        copy(Paths.get("stubs/data"), stubs.resolve("data"));
        copy(Paths.get("stubs/http"), stubs.resolve("http"));
        Path pages = stubs.resolve("http/g");
        Files.delete(pages.resolve("s@sjf_Action=news_contentid=1"));
        Files.delete(pages.resolve("s@aid=mNMusicsjf_Action=list"));
        Files.write(pages.resolve("s@sjf_Action=news_contentid=2"),
                "<wml><card title=\"x\"><p><p>no class</p></p></card></wml>".getBytes("UTF-8"));
        // and the home's third story is an SMS link without a number
        Path home = pages.resolve("s@aid=m_infosjf_Action=news_portal");
        // Story 3's link becomes an SMS link with an empty address.
        Files.write(home, new String(Files.readAllBytes(home), "UTF-8").replace("sjf_Action=news_content&amp;id=3",
                "sjf_Action=sms&amp;sjf_smsAddr=&amp;sjf_smsTxt=X").getBytes("UTF-8"));

        server.Servers servers = new server.Servers(stubs.toFile(), 0);
        MainController app = Emulator.start(servers.attributes());
        WapPortalScreen portal = (WapPortalScreen) app.pluginHost;
        PortalTest.portal = portal;
        Thread.sleep(4000);
        Emulator.key(-3);
        Emulator.key(-5);
        PortalTest.waitTitle("资讯中心");
        WapPage homePage = portal.currentList;

        // the first story is not on the server
        while (portal.selectedItemIndex != 1) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        waitError("连接失败，请检查您的设置或稍后再试。");
        Emulator.screenshot("portal-error-missing");
        Emulator.key(-7);
        assertEquals(-1, PortalTest.field("state"));
        // Back after an error must keep the page that was shown before.
        assertSame(homePage, portal.currentList);

        // the second story has a paragraph without a class (back left the selection at the top)
        while (portal.selectedItemIndex != 1) {
            Emulator.key(-2);
        }
        Emulator.key(-2);
        Emulator.key(-5);
        waitError("解析页面失败，请尝试访问其它页面。");
        Emulator.key(-7);
        assertSame(homePage, portal.currentList);

        // the SMS without a number fails at the device; the portal says so until a key is pressed
        while (portal.selectedItemIndex != 1) {
            Emulator.key(-2);
        }
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // State 3 holds until a key is pressed.
                return PortalTest.field("state").equals(3);
            }
        });
        Emulator.screenshot("portal-error-sms");
        Emulator.key(-7);
        assertEquals(-1, PortalTest.field("state"));

        // the music tab's home fails: back leaves the portal for the home grid
        PortalTest.scene(app.chatList);
        Emulator.key(-4);
        waitError("连接失败，请检查您的设置或稍后再试。");
        // The tab's home failed, so there is no page, and back goes to the home grid.
        assertNull(portal.currentList);
        Emulator.key(-7);
        assertSame(app.mainPage, app.screen.scene);
    }

    static void waitError(final String message) throws Exception {
        Emulator.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // Both the error state and the exact message must match.
                return PortalTest.field("state").equals(1) && message.equals(PortalTest.field("errorMessage"));
            }
        });
    }

    static void copy(Path from, Path to) throws Exception {
        // Files.walk lists a directory before its contents, so each directory exists before its
        // files are copied; the walk starts with from itself, which creates to.
        Stream<Path> files = Files.walk(from);
        for (Iterator<Path> i = files.iterator(); i.hasNext(); ) {
            Path p = i.next();
            Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
        files.close();
    }
}
