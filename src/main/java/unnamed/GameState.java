/*
 * Declares what a game state provides: entry with the shared canvas and helpers, input handling,
 * update, reset and a state code.
 */
package unnamed;

public interface GameState {

    
    public abstract void enter(GameCanvas midlet, MainController song, HttpConnector imageItem, MainController2 imageItem2, SelectableList listbox, ImageCache imageCache);

    
    public abstract boolean handleInput(ImageItem2 session);

    
    public abstract void update(int totalAmount);

    
    public abstract void reset();

    
    public abstract int getState();
}
