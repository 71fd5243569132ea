/*
 * Callback taking an integer action code; CommonPhraseScreen handles codes 13 to 16.
 */
package unnamed;

public interface PhraseActionListener {
	public abstract void onAction(int action);
}
