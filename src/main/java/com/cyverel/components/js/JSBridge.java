package com.cyverel.components.js;

import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.scene.web.WebEngine;

public abstract class JSBridge {

    protected WebEngine webEngine;
    /**
     * One shared mapper serializes the arguments for every bridge.
     */
    protected static final ObjectMapper objectMapper = new ObjectMapper();
    private boolean isDisposing = false;

    public JSBridge(WebEngine webEngine) {
        setWebEngine(webEngine);
    }

    public JSBridge() {
    }

    public void setWebEngine(WebEngine webEngine) {
        this.webEngine = webEngine;
    }

    public void log(String message) {
        System.out.println("[JS LOG] " + message);
    }

    public void logWarning(String message) {
        System.out.println("[JS WARN] " + message);
    }

    public void logError(String message) {
        System.err.println("[JS ERROR] " + message);
    }

    /**
     * Call a JS function with any number of Java object arguments.
     *
     * @param function The JS function's global name (e.g. "loadItems")
     * @param args Any number of Java objects (POJOs, lists, maps, or primitives)
     */
    public Object callJS(String function, Object... args) {
        // Returns null when there is no engine or dispose() has started, so late callbacks do
        // nothing.
        if (webEngine == null || isDisposing) return null; // quietly skip
        try {
            StringBuilder jsCall = new StringBuilder(function).append("(");
            for (int i = 0; i < args.length; i++) {
                // Each argument becomes a JSON literal, so strings arrive quoted and escaped, and
                // null becomes null. The function name is inserted as given.
                String jsonArg = objectMapper.writeValueAsString(args[i]);
                jsCall.append(jsonArg);
                if (i < args.length - 1) jsCall.append(", ");
            }
            jsCall.append(");");
            return webEngine.executeScript(jsCall.toString());
        } catch (Exception e) {
            // Serialization and script errors are printed and give null, so callers cannot tell a
            // failure from a JS function that returns nothing.
            e.printStackTrace();
            return null;
        }
    }

    public void dispose() {
        try {
            // The flag is set first so callJS and load listeners see disposal even if the steps
            // after it throw.
            isDisposing = true;
            webEngine.getLoadWorker().cancel();
            webEngine.load(null); // force stop any navigation
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDisposing() {
        return isDisposing;
    }
}
