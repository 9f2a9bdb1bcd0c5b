package com.torrotro.deployit.plugin.api.flow;

/** A step that can show what it will do. */
public interface PreviewStep extends Step {
    Preview getPreview();
}
