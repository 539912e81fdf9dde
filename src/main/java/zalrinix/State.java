/*
 * Wraps an ExtendedState so that clients can read and set its short name and read its connection
 * state index, with equality and hashing delegated to the wrapped state.
 */
package zalrinix;

import uk.co.agena.minerva.model.extendedbn.ExtendedState;

public class State {
	ExtendedState agenaState;
	
	public State (ExtendedState state) {
		this.agenaState = state;
	}
	
	/**
	 * o must be a State, or the cast throws.
	 */
	public boolean equals(Object o) {
		return this.agenaState.equals(((State) o).agenaState);
    }
	
	public int hashCode() {
		return this.agenaState.hashCode();
	}
	
	public void setShortName(String name) {
		agenaState.getName().setShortDescription(name);
	}
	
	public String getShortName() {
		return agenaState.getName().getShortDescription();
	}
	
	public int getIndex() {
		return agenaState.getConnStateIndex();
	}
}
