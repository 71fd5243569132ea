/*
 * Builds one shared instance of each component into static fields and registers itself with
 * MainController2 as the message sink. Every static accessor forwards to one of those instances,
 * often with a fixed selector code, so the constructor must run before any accessor that reads a
 * field; until then the fields are null. Several accessors reach the same component with different
 * codes, such as the strings component through nextServer, pickServer and getUrl.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ChannelData
{
    public static ImageStore           images;
    public static ForwardRoute         timers;
    public static ForwardRoute         effects;
    public static UpgradePrompt        network;
    public static SpaceConfig          resources;
    public static ItemListForm         dialogs;
    public static ServerConfig         strings;
    public static ConfigSystem         engine;
    
    /**
     * Each construction replaces every static field, so instances made by an earlier construction
     * are no longer reachable through this class.
     */
    public ChannelData(final HttpConnector httpConnector, final MainController mainController, final MainController2 transport) {
        ChannelData.images = new ImageStore();
        // The two ForwardRoute instances differ only in the short passed in; timers and effects
        // are otherwise built the same way.
        ChannelData.timers = new ForwardRoute((short)3);
        ChannelData.effects = new ForwardRoute((short)4);
        ChannelData.network = new UpgradePrompt();
        ChannelData.resources = new SpaceConfig();
        ChannelData.dialogs = new ItemListForm();
        ChannelData.strings = new ServerConfig();
        // Only the engine receives the connector and both controllers; the other components are
        // built with no arguments.
        ChannelData.engine = new ConfigSystem(httpConnector, mainController, transport);
        // Registration comes after every field is assigned, so the sink is exposed only once all
        // accessors have a component to forward to.
        MainController2.setMessageSink(this);
    }
    
    public static String getHelpText() {
        return ChannelData.strings.nextServer((byte)3);
    }
    
    public static String getAboutText() {
        return ChannelData.strings.nextServer((byte)1);
    }
    
    public static String getCopyright() {
        return ChannelData.strings.pickServer((byte)1);
    }
    
    public static int getLevelCount() {
        return ChannelData.resources.getCount();
    }
    
    public static long getLong(final int index) {
        return ChannelData.resources.getUin(index);
    }
    
    public static String getStringAt(final int index) {
        return ChannelData.resources.getName(index);
    }
    
    public static short getShortAt(final int index) {
        return ChannelData.resources.getFaceId(index);
    }
    
    public static Image getImageAt(final int index) {
        return ChannelData.resources.getImage(index);
    }
    
    public static void select(final int index) {
        ChannelData.resources.openItem(index);
    }
    
    /**
     * Returns the engine's useFallback field as it stands, with no further check.
     */
    public static boolean isReady() {
        return ChannelData.engine.useFallback;
    }
    
    public static String getUserName() {
        return ChannelData.strings.getUrl((byte)6);
    }
    
    public static String getUrl() {
        return ChannelData.strings.getUrl((byte)5);
    }
    
    public static String getServerUrl() {
        return ChannelData.strings.getUrl((byte)8);
    }
    
    public static String getContactInfo() {
        return ChannelData.strings.getUrl((byte)4);
    }
    
    public static int getItemCount() {
        return ChannelData.images.getCount();
    }
    
    public static Image getPicture(final int index) {
        return ChannelData.images.getIcon(index);
    }
    
    public static String getCaption(final int index) {
        return ChannelData.images.getName(index);
    }
    
    public static String getCurrentName() {
        return ChannelData.timers.getCurrentName();
    }
    
    public static void startEngine() {
        ChannelData.engine.startConfigFetch();
    }
    
    public static void showDialog() {
        ChannelData.dialogs.select((byte)1);
    }
    
    public static void hideDialog() {
        ChannelData.dialogs.select((byte)2);
    }
    
    public static String getDialogText() {
        return ChannelData.dialogs.getLabel((byte)1);
    }
    
    public static String getLabel() {
        return ChannelData.strings.nextServer((byte)2);
    }
    
    public static String getFooter() {
        return ChannelData.strings.pickServer((byte)2);
    }
    
    /**
     * startTimer and stopTimer step the timers route forward and back; resetTimer opens its
     * current entry instead of moving.
     */
    public static void startTimer() {
        ChannelData.timers.next();
    }
    
    public static void stopTimer() {
        ChannelData.timers.prev();
    }
    
    public static void resetTimer() {
        ChannelData.timers.openCurrent();
    }
    
    public static void unloadImage(final int index) {
        ChannelData.images.openItem(index);
    }
    
    /**
     * Calls a static ConfigSystem method and reads no field here, so it works even before the
     * constructor has run.
     */
    public static String translate(final String text) {
        return ConfigSystem.appendGKey(text);
    }
}
