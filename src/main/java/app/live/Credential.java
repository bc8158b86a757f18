/*
 * Holds a credential value with an optional scope: a scoped one is usable only with a non-empty
 * scope unlike its value, and two credentials match when flags and values agree and, if scoped,
 * scopes too.
 */
package app.live;

public final class Credential {
	public final String value;
	public final String scope;
	public final boolean scoped;


	public Credential(String value, String scope, boolean scoped) {
		this.value = value;
		this.scope = scope;
		this.scoped = scoped;
	}

	/**
	 * Mode 2 trims value and scope through AssistantRepository.trimOrEmpty; any other mode stores
	 * them as given.
	 */
	public Credential(int mode, String value, String scope, boolean scoped) {
		switch (mode) {
			case 2:
				this.scoped = scoped;
				this.value = AssistantRepository.trimOrEmpty(value);
				this.scope = AssistantRepository.trimOrEmpty(scope);
				return;
			default:
				this.scoped = scoped;
				this.value = value;
				this.scope = scope;
				return;
		}
	}

	public boolean isUsable() {
		return !value.isEmpty()
				&& (!scoped || (!scope.isEmpty() && !scope.equals(value)));
	}

	public boolean sameAs(Credential other) {
		return other != null
				&& scoped == other.scoped
				&& value.equals(other.value)
				&& (!scoped || scope.equals(other.scope));
	}



}
