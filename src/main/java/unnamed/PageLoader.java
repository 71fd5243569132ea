/*
 * Fetches portal pages and images through an HttpConnector, parses page markup with a pull parser
 * into WapPage objects, and keeps both kinds in caches ordered by use. loadPage serves a cached
 * page at once, or submits a GET whose response goes to parsePage. parsePage reads the card title
 * and the colors of the first <p>, then hands the rest to a parser chosen by the page kind. Image
 * URLs found in text paragraphs or passed to fetchImage are requested unless already pending or
 * failed, and each image is cached when it arrives. pageLock guards the page cache and imageLock
 * the image cache; requestId ties page responses to the latest request.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PageLoader implements DataListener {
   /**
    * Page keys ordered from least to most recently used; the first element is evicted when the
    * page cache already holds 15 pages.
    */
   private Vector pageOrder = new Vector(15);
   private Hashtable pageCache = new Hashtable(15);
   /**
    * These empty arrays serve only as monitors: imageLock guards imageCache and imageOrder, and
    * pageLock guards pageCache and pageOrder.
    */
   private int[] imageLock = new int[0];
   private int[] pageLock = new int[0];
   /**
    * Id returned by the most recent page submit; cancelLoad resets it to -1.
    */
   private int requestId = -1;
   public HttpConnector connection;
   public WapPortalScreen listener;
   /**
    * Size bound for both the image cache eviction and the failed-image list, and the initial
    * capacity of the image vectors.
    */
   public static int maxCacheSize = 30;
   public Vector imageOrder = new Vector(maxCacheSize);
   public Hashtable imageCache = new Hashtable(maxCacheSize);
   /**
    * pendingImages holds URLs with a request in flight, and failedImages holds URLs whose request
    * reported onStart; requestImage submits nothing for a URL in either list.
    */
   public Vector pendingImages = new Vector(maxCacheSize);
   public Vector failedImages = new Vector(maxCacheSize);

   public PageLoader(HttpConnector connection) {
      this.connection = connection;
   }

   public final void clearCache() {
      synchronized(this.pageLock) {
         this.pageOrder.removeAllElements();
         this.pageCache.clear();
      }

      synchronized(this.imageLock) {
         this.imageCache.clear();
         this.imageOrder.removeAllElements();
      }
   }

   /**
    * Empties the page cache and drops every cached image except the one stored under pageUrl,
    * which keeps its place as the only entry in imageOrder.
    */
   public final void retainPage(String pageUrl) {
      synchronized(this.pageLock) {
         this.pageOrder.removeAllElements();
         this.pageCache.clear();
      }

      synchronized(this.imageLock) {
         Object image = this.imageCache.get(pageUrl);
         this.imageCache.clear();
         if(image != null) {
            this.imageCache.put(pageUrl, image);
         }

         if(this.imageOrder.contains(pageUrl)) {
            this.imageOrder.removeAllElements();
            this.imageOrder.addElement(pageUrl);
         } else {
            this.imageOrder.removeAllElements();
         }

      }
   }

   /**
    * Delivers the page for url to session.onPageLoaded. The last argument is true for a cache hit
    * and false for a freshly parsed page; kind selects how the body is parsed, and tabIndex is
    * passed through unchanged.
    */
   public final void loadPage(String url, final int kind, final int tabIndex, final WapPortalScreen session) {
      String trimmedUrl = url;

      // When "&s_ime" is absent, indexOf returns -1 and substring(0, -1) throws, so the full url
      // remains the key; "a?x=1&s_ime=2" is keyed as "a?x=1".
      try {
         // the cache key leaves out the "&s_ime" suffix
         trimmedUrl = url.substring(0, url.indexOf("&s_ime"));
      } catch (IndexOutOfBoundsException e) {
         ;
      }

      final String key = trimmedUrl;
      WapPage cached = null;
      synchronized(this.pageLock) {
         // A hit moves the key to the end of pageOrder, keeping that list in least-recently-used
         // order.
         if(this.pageCache.containsKey(key)) {
            this.pageOrder.removeElement(key);
            this.pageOrder.addElement(key);
            cached = (WapPage)this.pageCache.get(key);
         }
      }

      if(cached != null) {
         session.onPageLoaded(cached, tabIndex, true);
      } else {
         HttpRequest pageRequest;
         (pageRequest = new HttpRequest(url, null, new DataListener() {
            // For the current request, onStart makes the session show an error message.
            public final void onStart(HttpRequest request) {
               if(PageLoader.this.requestId == request.timeout) {
                  session.showError("连接失败，请检查您的设置或稍后再试。");
               }

            }

            public final void onIndex(HttpRequest request, int index) {
            }

            public final void onBytes(HttpRequest request, byte[] data) {
               // responses of superseded requests are ignored
               if(PageLoader.this.requestId == request.timeout) {
                  try {
                     // The whole body is parsed as UTF-8 before anything is cached, so a parse
                     // failure leaves no partial page in the cache.
                     WapPage page = new WapPage(key, kind);
                     ByteArrayInputStream stream = new ByteArrayInputStream(data);
                     XmlPullParser parser;
                     (parser = new KXmlParser()).setInput(stream, "UTF-8");
                     PageLoader.this.parsePage(parser, page);
                     synchronized(PageLoader.this.pageLock) {
                        // With 15 pages cached, the least recently used key at the front of
                        // pageOrder is removed before the new page is added.
                        if(PageLoader.this.pageCache.size() == 15) {
                           Object oldest = PageLoader.this.pageOrder.elementAt(0);
                           PageLoader.this.pageOrder.removeElementAt(0);
                           PageLoader.this.pageCache.remove(oldest);
                        }

                        PageLoader.this.pageOrder.addElement(key);
                        PageLoader.this.pageCache.put(key, page);
                     }

                     session.onPageLoaded(page, tabIndex, false);
                  } catch (Throwable e) {
                     e.printStackTrace();
                     session.showError("解析页面失败，请尝试访问其它页面。");
                  }

               }
            }
         })).method = "GET";
         pageRequest.setHeader("Accept", "text/html,text/vnd.wap.wml");
         // Storing the new submit id makes every earlier page request stale.
         this.requestId = this.connection.submit(pageRequest);
      }
   }

   /**
    * Responses to outstanding page requests are then dropped, unless a request's timeout field
    * also equals -1.
    */
   public final void cancelLoad() {
      this.requestId = -1;
   }

   /**
    * Skips ahead to start tags (event 2, START_TAG). A <card> supplies the title, and the first
    * <p> supplies the colors and triggers one kind-specific parser, after which parsing ends. The
    * loop exits only through that return or through a parser exception.
    */
   private void parsePage(XmlPullParser parser, WapPage page) throws IOException, XmlPullParserException, NestedException {
      while(true) {
         int event;
         if((event = parser.nextTag()) != 2) {
            continue;
         }

         if(parser.getName().equals("card")) {
            page.title = parser.getAttributeValue(null, "title");
            continue;
         }

         if(parser.getName().equals("p")) {
            String background = parser.getAttributeValue(null, "background");
            String foreground = parser.getAttributeValue(null, "foreground");
            String selectedBackground = parser.getAttributeValue(null, "selectedbg");
            String selectedForeground = parser.getAttributeValue(null, "selectedfg");
            if(background != null) {
               // Each color drops its leading character and parses the rest as hex: "#246D8F"
               // becomes 2387343, the default background.
               page.backgroundColor = Integer.parseInt(background.substring(1), 16);
            }

            if(foreground != null) {
               page.foregroundColor = Integer.parseInt(foreground.substring(1), 16);
            }

            if(selectedBackground != null) {
               page.selectedBackgroundColor = Integer.parseInt(selectedBackground.substring(1), 16);
            }

            if(selectedForeground != null) {
               page.selectedForegroundColor = Integer.parseInt(selectedForeground.substring(1), 16);
            }

            // A kind outside 0 to 3 parses nothing after the colors.
            if(page.kind == 0) {
               parseLinks(parser, page);
            } else if(page.kind == 1) {
               parseAlignedParagraph(parser, page);
            } else if(page.kind == 2 || page.kind == 3) {
               parseBody(parser, page);
            }

            return;
         }
      }
   }

   /**
    * Kind 0 layout: a nested <p> of anchors, each holding either text or an <img> followed by
    * optional text. It may be followed by a second <p> that parseLinkList reads as menu items.
    */
   private void parseLinks(XmlPullParser parser, WapPage page) throws IOException, XmlPullParserException, NestedException {
      parser.nextTag();
      parser.require(2, null, "p");

      outer:
      while(true) {
         while(true) {
            int event;
            while((event = parser.nextTag()) != 2) {
               // Event 3 is END_TAG. At the end of the anchor paragraph, one nextTag decides
               // whether a menu paragraph follows, and parsing stops either way.
               if(event == 3 && parser.getName().equals("p")) {
                  if((event = parser.nextTag()) == 2 && parser.getName().equals("p")) {
                     parseLinkList(parser, page);
                  }
                  break outer;
               }
            }

            if(parser.getName().equals("a")) {
               String href = MiscUtils.replace(parser.getAttributeValue(null, "href"), "&amp;", "&");
               String imageUrl = null;
               String text = "";
               // Event 4 is TEXT, and a text child becomes the label. Otherwise the child must be
               // <img>, and require throws on anything else.
               if((event = parser.next()) == 4) {
                  text = parser.getText();
               } else {
                  parser.require(2, null, "img");
                  imageUrl = MiscUtils.replace(parser.getAttributeValue(null, "src"), "&amp;", "&");
                  // nextTag moves to the </img> end tag, so the following next() can pick up any
                  // text after the image.
                  parser.nextTag();
                  if((event = parser.next()) == 4) {
                     text = parser.getText();
                  }
               }

               // addLink drops links beyond the page's capacity.
               page.addLink(0, text, href, imageUrl);
            }
         }
      }
   }

   /**
    * Kinds 2 and 3: reads child <p> elements until the enclosing </p> and picks a section kind
    * from each class attribute: content gives 1, list_set 0, page_control 2 and channel_nav 3.
    */
   private void parseBody(XmlPullParser parser, WapPage page) throws IOException, XmlPullParserException, NestedException {
      int event;
      while((event = parser.nextTag()) != 3 || !parser.getName().equals("p")) {
         parser.require(2, null, "p");
         String sectionClass;
         if((sectionClass = parser.getAttributeValue(null, "class")).equals("content")) {
            this.parseText(parser, page, 1);
         } else if(sectionClass.equals("list_set")) {
            parseListSet(parser, page, 0);
         } else if(sectionClass.equals("page_control")) {
            parseListSet(parser, page, 2);
         } else if(sectionClass.equals("channel_nav")) {
            parseListSet(parser, page, 3);
         }
      }

   }

   /**
    * Collects every <a> up to the closing </p> as a ListItem and adds them all as one section of
    * the given kind, with no text or image. A missing href or text keeps the empty-string default.
    */
   private static void parseListSet(XmlPullParser parser, WapPage page, int kind) throws IOException, XmlPullParserException, NestedException {
      Vector items = new Vector();

      while(true) {
         int event;
         while((event = parser.next()) != 2) {
            if(event == 3 && parser.getName().equals("p")) {
               page.addSection(kind, null, null, items);
               return;
            }
         }

         if(parser.getName().equals("a")) {
            ListItem item = new ListItem();
            String href = MiscUtils.replace(parser.getAttributeValue(null, "href"), "&amp;", "&");
            String color = parser.getAttributeValue(null, "color");
            // nextText reads the anchor's text and leaves the parser on </a>.
            String text = parser.nextText();
            if(href != null) {
               item.url = href.trim();
            }

            if(color != null) {
               item.color = Integer.parseInt(color.substring(1), 16);
            }

            if(text != null) {
               item.text = text;
            }

            items.addElement(item);
         }
      }
   }

   /**
    * Builds one section's text from trimmed text events and turns each <br> into a newline. When
    * several <img> tags appear, each is requested but only the last src is kept.
    */
   private void parseText(XmlPullParser parser, WapPage page, int kind) throws IOException, XmlPullParserException, NestedException {
      String imageUrl = null;
      StringBuffer buffer = new StringBuffer();

      while(true) {
         int event;
         while((event = parser.next()) != 2) {
            if(event == 4) {
               buffer.append(parser.getText().trim());
            } else if(event == 3 && parser.getName().equals("p")) {
               page.addSection(kind, buffer.toString(), imageUrl, (Vector)null);
               return;
            }
         }

         if(parser.getName().equals("img")) {
            imageUrl = MiscUtils.replace(parser.getAttributeValue(null, "src"), "&amp;", "&");
            this.requestImage(imageUrl);
            // next() steps past the <img> start tag.
            parser.next();
         } else if(parser.getName().equals("br")) {
            buffer.append("\n");
         }
      }
   }

   /**
    * Kind 1 layout: a nested <p> with a required align attribute ("left" gives 1, any other value
    * 2), whose text and image become one link. It is followed by paragraphs without an id, read as
    * menu items, and one with id "navigation".
    */
   private void parseAlignedParagraph(XmlPullParser parser, WapPage page) throws IOException, XmlPullParserException, NestedException {
      parser.nextTag();
      parser.require(2, null, "p");
      String align;
      if((align = parser.getAttributeValue(null, "align")) == null) {
         throw new NestedException("expected align of <p>");
      } else {
         String imageUrl = null;
         String text = "";
         int alignment = 0;
         if(align.equals("left")) {
            alignment = 1;
         } else {
            alignment = 2;
         }

         while(true) {
            int event;
            while((event = parser.next()) != 2) {
               if(event == 4) {
                  text = text + parser.getText().trim();
               } else if(event == 3 && parser.getName().equals("p")) {
                  page.addLink(alignment, text.trim(), null, imageUrl);

                  // the paragraphs that follow hold link lists or the navigation block
                  while(true) {
                     // Reaching the enclosing </p> ends the page, and a paragraph with any other
                     // id also ends parsing.
                     while((event = parser.nextTag()) != 2) {
                        if(event == 3 && parser.getName().equals("p")) {
                           parser.require(3, null, "p");
                           return;
                        }
                     }

                     parser.require(2, null, "p");
                     String id;
                     if((id = parser.getAttributeValue(null, "id")) == null) {
                        parseLinkList(parser, page);
                     } else if(id.equals("navigation")) {
                        parseNavigation(parser, page);
                     } else {
                        return;
                     }
                  }
               }
            }

            if(parser.getName().equals("img")) {
               imageUrl = MiscUtils.replace(parser.getAttributeValue(null, "src"), "&amp;", "&");
               this.requestImage(imageUrl);
               parser.next();
            } else if(parser.getName().equals("br")) {
               text = text + '\n';
            }
         }
      }
   }

   /**
    * Reads menu items until </p>. Each <a> gives an href and a label, text right after </a>
    * becomes the hint, and other start tags are skipped. When no text follows, the event already
    * read is examined on the next pass instead of being skipped, so an adjacent <a> is kept.
    */
   private static void parseLinkList(XmlPullParser parser, WapPage page) throws IOException, XmlPullParserException, NestedException {
      int event = parser.nextTag();
      while(true) {
         if(event == 2) {
            if(parser.getName().equals("a")) {
               String href = MiscUtils.replace(parser.getAttributeValue(null, "href"), "&amp;", "&");
               String label = parser.nextText();
               String hint = "";
               if((event = parser.next()) == 4) {
                  hint = parser.getText();
                  event = parser.nextTag();
               }

               page.addMenuItem(label, href, hint);
            } else {
               event = parser.nextTag();
            }
            continue;
         }

         if(event == 3 && parser.getName().equals("p")) {
            return;
         }
         event = parser.nextTag();
      }
   }

   /**
    * Takes prevUrl from the anchor with id nav_pre and nextUrl from nav_next, reading and
    * discarding the anchor text and any trailing text. event holds a start tag whenever the loop
    * test runs, so the loop ends only through the return at </p>.
    */
   private static void parseNavigation(XmlPullParser parser, WapPage page) throws IOException, XmlPullParserException, NestedException {
      page.navigation = new WapPage.PageNavigation();

      int event;
      do {
         while((event = parser.nextTag()) != 2) {
            if(event == 3 && parser.getName().equals("p")) {
               return;
            }
         }

         if(parser.getName().equals("a")) {
            String id = parser.getAttributeValue(null, "id");
            String href = MiscUtils.replace(parser.getAttributeValue(null, "href"), "&amp;", "&");
            parser.nextText();
            if(parser.next() == 4) {
               parser.getText();
            }

            if(id != null) {
               if(id.equals("nav_pre")) {
                  page.navigation.prevUrl = href;
               } else if(id.equals("nav_next")) {
                  page.navigation.nextUrl = href;
               }
            }
         }
      } while(event != 3 || !parser.getName().equals("p"));

   }

   /**
    * Returns the cached image and marks it most recently used. On a miss it returns null and
    * starts a request, so a later call can find the image.
    */
   public final Image fetchImage(String imageUrl, WapPortalScreen listener) {
      this.listener = listener;
      Image image = null;
      synchronized(this.imageLock) {
         if(this.imageCache.containsKey(imageUrl)) {
            image = (Image)this.imageCache.get(imageUrl);
            this.imageOrder.removeElement(imageUrl);
            this.imageOrder.addElement(imageUrl);
         }
      }
      if(image == null) {
         this.requestImage(imageUrl);
      }

      return image;
   }

   /**
    * The image is decoded from each response with Image.createImage. onStart marks the URL as
    * failed, so it is not requested again.
    */
   private void requestImage(final String imageUrl) {
      if(this.failedImages.contains(imageUrl)) {
         return;
      } else if(this.pendingImages.contains(imageUrl)) {
         return;
      } else {
         this.pendingImages.addElement(imageUrl);

         HttpRequest imageRequest;
         (imageRequest = new HttpRequest(imageUrl, null, new DataListener() {
            public final void onStart(HttpRequest request) {
               PageLoader.this.pendingImages.removeElement(imageUrl);
               if(PageLoader.this.failedImages.indexOf(imageUrl) == -1) {
                  PageLoader.this.failedImages.addElement(imageUrl);
                  // Checking after the add keeps at most 29 failed URLs, dropping the oldest.
                  if(PageLoader.this.failedImages.size() == PageLoader.maxCacheSize) {
                     PageLoader.this.failedImages.removeElementAt(0);
                  }
               }

            }

            public final void onIndex(HttpRequest request, int index) {
            }

            public final void onBytes(HttpRequest request, byte[] data) {
               Image image;
               if((image = Image.createImage(data, 0, data.length)) != null) {
                  synchronized(PageLoader.this.imageLock) {
                     // Collecting garbage before reading freeMemory makes the 200000-byte check
                     // reflect memory that is actually still in use.
                     Runtime runtime;
                     (runtime = Runtime.getRuntime()).gc();

                     // evict the oldest images while the cache is full or memory is low
                     while(PageLoader.this.imageCache.size() != 0) {
                        // Example: with 30 images cached, the first key in imageOrder is evicted,
                        // leaving 29. Eviction continues while free memory stays under 200000
                        // bytes, until the cache is empty.
                        if(PageLoader.this.imageCache.size() >= PageLoader.maxCacheSize || runtime.freeMemory() < 200000L) {
                           Object oldest = PageLoader.this.imageOrder.elementAt(0);
                           PageLoader.this.imageOrder.removeElementAt(0);
                           PageLoader.this.imageCache.remove(oldest);
                           runtime.gc();
                           continue;
                        }
                        break;
                     }

                     PageLoader.this.imageOrder.addElement(imageUrl);
                     PageLoader.this.imageCache.put(imageUrl, image);
                  }
               }

               // Removing the URL from the pending list lets it be requested again after its image
               // is evicted.
               PageLoader.this.pendingImages.removeElement(imageUrl);
            }
         })).method = "GET";
         imageRequest.setHeader("Accept", "text/html,text/vnd.wap.wml");
         this.connection.submit(imageRequest);
      }
   }

   /**
    * PageLoader's own DataListener callbacks do nothing; each request uses one of the anonymous
    * listeners above.
    */
   public final void onBytes(HttpRequest request, byte[] data) {
   }

   public final void onStart(HttpRequest request) {
   }

   public final void onIndex(HttpRequest request, int index) {
   }

   /**
    * One anchor of a list section, built by parseListSet; color stays 0xFFFFFF when the anchor has
    * no color attribute.
    */
   public static class ListItem {
      public String url = "";
      public String text = "";
      public String displayText = "";
      public int width = -1;
      public int clippedWidth = -1;
      public int color = 16777215;
   }
}
