/*
 * Callbacks an implementer receives to react to loading and saving.
 */
package info.selnorex.happybay.engine;

public interface SaveLoadListener {

	void onLoad();
	void onSave();
	
}
