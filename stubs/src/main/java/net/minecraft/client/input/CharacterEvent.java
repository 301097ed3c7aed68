// Stand-in for the host's net.minecraft.client.input.CharacterEvent: holds only what this project calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(int codepoint) {
        this(codepoint, 0);
    }

    /** Printable characters except the section sign and DEL. */
    public boolean isAllowedChatCharacter() {
        return codepoint != '\u00a7' && codepoint >= ' ' && codepoint != 127;
    }

    public String codepointAsString() {
        return new String(Character.toChars(codepoint));
    }
}
