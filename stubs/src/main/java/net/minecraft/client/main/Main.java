// Stand-in for the game's main class (Minecraft 1.8.9): reads the arguments and runs the game.
// "--frames N" sets how many passes of the game loop run before the game shuts down.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

public class Main {
    public static void main(String[] args) {
        int frames = 120;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--frames")) {
                frames = Integer.parseInt(args[i + 1]);
            }
        }
        new Minecraft(frames).run();
    }
}
