/*
 * Mutable holder for a draft's name, description, ActivityType and nested Flags, all null until
 * set; requireSettings is the checked read for code that cannot continue without settings.
 */
package app.spine;

import activity.ActivityType;

public final class Draft {
    private String name;
    private String description;
    private ActivityType type;
    private Flags settings;

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final ActivityType getType() {
        return this.type;
    }

    public final Flags getSettings() {
        return this.settings;
    }

    /**
     * Throws IllegalStateException while settings is null, so setSettings must run first;
     * getSettings returns the null instead.
     */
    public final Flags requireSettings() {
        Flags current = this.settings;
        if (current == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            return current;
        }
    }

    public final void setName(String arg) {
        this.name = arg;
    }

    public final void setDescription(String value) {
        this.description = value;
    }

    public final void setType(ActivityType value) {
        this.type = value;
    }

    /**
     * Null is accepted, and it makes requireSettings throw again.
     */
    public final void setSettings(Flags arg) {
        this.settings = arg;
    }

    /**
     * A fresh Flags reports isEnabled true and highlighted false until its setters change them.
     */
    public static final class Flags {
        private boolean enabled = true;
        private boolean highlighted;

        public final boolean isEnabled() {
            return this.enabled;
        }

        public final boolean isHighlighted() {
            return this.highlighted;
        }

        public final void setHighlighted(boolean value) {
            this.highlighted = value;
        }

        public final void setEnabled(boolean value) {
            this.enabled = value;
        }
    }
}
