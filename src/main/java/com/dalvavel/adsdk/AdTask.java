/*
 * Defines a runnable base for ad work, tagged with a group id and a task id that stay -1 when a
 * constructor does not set them. It also defines three abstract variants, each holding one target:
 * a display, a splash screen or a bitmap view. Calling release drops that target, and each variant
 * clears its reference while locked on the task itself.
 */
package com.dalvavel.adsdk;

public abstract class AdTask implements Runnable {

    /**
     * -1 marks an id that no constructor supplied.
     */
    protected long groupId = -1;

    protected long taskId = -1;

    public AdTask() {
    }

    public AdTask(long groupId) {
        this.groupId = groupId;
    }

    public AdTask(long groupId, long taskId) {
        this.groupId = groupId;
        this.taskId = taskId;
    }

    /* Releases the references held by the task; does nothing here */
    public void release() {};

    @Override
    public String toString() {
        // Strips the package prefix from Object's default ClassName@hash text, giving output such
        // as "[VA{groupId=3, taskId=-1}]AdTask$HolderAdTask@hash".
        String thisClassAsString = super.toString().replace("com.dalvavel.adsdk.", "");
        return "[VA{" +
                "groupId=" + groupId +
                ", taskId=" + taskId +
                '}' + "]" + thisClassAsString;
    }

    public abstract static class DisplayAdTask extends AdTask {
        AdDisplay display;

        public DisplayAdTask(AdDisplay display, long groupId) {
            // Delegates with taskId -1, keeping the base default.
            this(display, groupId, -1);
        }

        public DisplayAdTask(AdDisplay display, long groupId, long taskId) {
            super(groupId, taskId);
            this.display = display;
        }

        @Override
        public void release() {
            // Locking on the task lets other code that synchronizes on it see either the display
            // or null.
            synchronized (this) {
                super.release();
                display = null;
            }
        }
    }

    public abstract static class SplashAdTask extends AdTask {
        protected DalvavelSplashScreen splashScreen;

        public SplashAdTask(DalvavelSplashScreen splashScreen, long groupId, long taskId) {
            super(groupId, taskId);
            this.splashScreen = splashScreen;
        }

        @Override
        public void release() {
            synchronized (this) {
                super.release();
                splashScreen = null;
            }
        }
    }

    public abstract static class HolderAdTask extends AdTask {
        protected BitmapAdView target;

        public HolderAdTask(BitmapAdView target, long groupId) {
            this(target, groupId, -1);
        }

        public HolderAdTask(BitmapAdView target, long groupId, long taskId) {
            super(groupId, taskId);
            this.target = target;
        }

        @Override
        public void release() {
            synchronized (this) {
                // Calling release twice is harmless; the field is simply set to null again.
                super.release();
                target = null;
            }
        }
    }

}
