// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderPipeline: holds only what this project calls.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + name + "]";
    }
}
