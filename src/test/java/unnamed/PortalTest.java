package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * Job 21: the news centre and music channel tabs load their pages from the replacement HTTP
 * server; lists, links, next/previous, back, back to the portal home, the page cache, pictures.
 */
class PortalTest {
    static server.Servers servers;
    static WapPortalScreen portal;

    @Test
    void newsAndMusicPages() throws Exception {
        MainController app = ImSteps.start();
        servers = ImSteps.servers;
        portal = (WapPortalScreen) app.pluginHost;

        // home grid: left of the IM item is the news item
        Emulator.key(-3);
        Emulator.key(-5);
        waitTitle("资讯中心");
        String image = servers.attributes().get("Portal-URL").replace("/g/s", "/img/news1.png");
        waitImage(image);
        Emulator.screenshot("portal-news");
        assertSame(app.chatList, app.screen.scene);
        assertSame(portal.tabs[0], app.chatList.getSelectedItem());

        // down past the picture and the text to the list, its second story
        while (portal.selectedItemIndex != 1) {
            Emulator.key(-2);
        }
        Emulator.key(-2);
        Emulator.key(-5);
        waitTitle("城市地铁新线路今日开通");
        // its "next" link in the page control row: down to the row, right, fire
        while (portal.selectedItemIndex != 1) {
            Emulator.key(-2);
        }
        Emulator.key(-4);
        Emulator.key(-5);
        waitTitle("周末天气晴转多云");
        Emulator.screenshot("portal-article");

        // back: the story before comes from the page cache, the server sees no request
        int requests = servers.http.requests.size();
        Emulator.key(-7);
        waitTitle("城市地铁新线路今日开通");
        assertEquals(requests, servers.http.requests.size());

        // menu 3 "back to the news home"
        Emulator.key(-6);
        Emulator.key('3');
        assertSame(portal.rootLists[0], portal.currentList);

        // the tab bar (once the home page shows) takes the right key: the music channel, its list
        scene(app.chatList);
        Emulator.key(-4);
        waitTitle("音乐频道");
        assertSame(portal.tabs[1], app.chatList.getSelectedItem());
        assertEquals(4, portal.currentList.linkCount);
        assertEquals("更多歌曲", portal.currentList.menuItems[0].label);
        Emulator.screenshot("portal-music");

        // second song (its last action has no text after it, the navigation still follows), then
        // menu 2 "previous" goes to the first, with its cover picture
        Emulator.key(-2);
        Emulator.key(-5);
        waitTitle("晴天的歌");
        Emulator.key(-6);
        Emulator.key('2');
        waitTitle("月光小夜曲");
        waitImage(image.replace("news1", "cover1"));
        assertEquals("歌手: 林小雨\n专辑: 夜色", portal.currentList.links[0].text);
        // up at its top, where it has no previous song, leaves the history as it is
        Emulator.key(-1);
        Emulator.screenshot("portal-song");

        // its fifth action shows the picture by itself; back returns to the song
        for (int i = 0; i < 4; i++) {
            Emulator.key(-4);
        }
        Emulator.key(-5);
        assertEquals(2, field("viewMode"));
        Emulator.screenshot("portal-picture");
        Emulator.key(-7);
        assertEquals(0, field("viewMode"));

        // menu 3 "back to the music home"; the song opened again from there comes from the cache
        // and goes on the history afresh (neither the "previous" nor the up key above left a history
        // entry to replace)
        Emulator.key(-6);
        Emulator.key('3');
        assertSame(portal.rootLists[1], portal.currentList);
        Emulator.key(-5);
        waitTitle("晴天的歌");
        Emulator.key(-7);
        assertSame(portal.rootLists[1], portal.currentList);

        // back to the home grid from the menu, shown whole in the tab
        Emulator.key(-6);
        PopupMenu menu = (PopupMenu) field("menu");
        assertEquals(app.chatList.getRowCount(), menu.bounds.top + menu.getBoundsHeight());
        Emulator.key('3');
        assertSame(app.mainPage, app.screen.scene);
    }

    static void waitTitle(final String title) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return portal.currentList != null && title.equals(portal.currentList.title) && field("state").equals(-1);
            }
        });
        Emulator.settle();
    }

    static void scene(final Widget scene) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return portal.host.scene == scene;
            }
        });
    }

    static void waitImage(final String url) throws Exception {
        final PageLoader loader = (PageLoader) field("cache");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loader.imageCache.get(url) != null;
            }
        });
    }

    static Object field(String name) {
        try {
            java.lang.reflect.Field f = WapPortalScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(portal);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
