// Stand-in for the host's net.minecraft.client.input.MouseButtonEvent: holds only what this project calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
