/*
 * Test action that shows its name parameter and counts how often execute runs. loadObjects lets a
 * request choose the result the loader hands back, so tests can make loading stop a request.
 */
package com.cytaza.base.action;

/**
 * Shows its parameter; loadObjects answers the "load" parameter, or "success".
 */
public class EchoAction extends JiveActionSupport implements JiveObjectLoader {

    /**
     * Static and shared by every test; tests compare counts before and after rather than absolute
     * values.
     */
    static int executions = 0;

    private String name;
    private String load;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLoad(String load) {
        this.load = load;
    }

    public String loadObjects() {
        // Without a load parameter the loader lets the request go on with "success"; otherwise
        // that string becomes the result.
        return load == null ? "success" : load;
    }

    public String execute() {
        executions++;
        return SUCCESS;
    }

    /**
     * doDefault does not touch the counter, so only execute runs are counted.
     */
    public String doDefault() {
        return SUCCESS;
    }
}
