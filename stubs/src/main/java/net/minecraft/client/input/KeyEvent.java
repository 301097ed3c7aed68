// Stand-in for the host's net.minecraft.client.input.KeyEvent: holds only what this project calls.
package net.minecraft.client.input;

/** input is the GLFW key code; modifiers the GLFW modifier bits (2 = control). */
public record KeyEvent(int input, int scancode, int modifiers) {
    public KeyEvent(int input) {
        this(input, 0, 0);
    }
}
