package app.galaxy;

import app.HttpTask;

/**
 * Background job of an HttpTask set up with initWithUrl: posts the device description to the
 * task's url as a multipart form; the reply is left in the task for takeResponse.
 */
public final class Loader {

    private final HttpTask task;

    public Loader(HttpTask task) {
        this.task = task;
    }

    public final void load() {
        task.addSystemProperty("microedition.platform");
        task.addSystemProperty("microedition.locale");
        task.addSystemProperty("microedition.profiles");
        task.addSystemProperty("microedition.configuration");
        task.addField("w", String.valueOf(GalaxyCanvas.screenWidth));
        task.addField("h", String.valueOf(GalaxyCanvas.screenHeight));
        task.endMultipart();
        task.sendBody();
    }
}
