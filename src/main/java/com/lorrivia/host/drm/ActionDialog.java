/*
 * Holds a dialog's text and up to three buttons (positive, negative, neutral) and converts it to
 * and from JSON. buildResponseDialog parses a JSON string and hands each button field to
 * buildActionButton, while toString writes it back out through toJSONString. Buttons are nested as
 * JSON strings, not objects: toJSONString stores each button's toString output and
 * buildResponseDialog reads it back with getString before reparsing, so the two directions
 * round-trip. Parsing never throws and returns null on bad input.
 */
package com.lorrivia.host.drm;

import org.json.JSONException;
import org.json.JSONObject;

class ActionDialog {

    /**
     * A null field is left out by toJSONString rather than written as JSON null.
     */
    private final String title;
    private final String message;

    /**
     * Any of the three buttons may be null, so the getters can return null and callers have to
     * check.
     */
    private final ActionButton posActionButton;
    private final ActionButton negActionButton;
    private final ActionButton neuActionButton;

    public ActionDialog(String message, String url) {
        this(url, null, null, null);
    }

    public ActionDialog(String title, String message, ActionButton posActionButton) {
        this(title, message, posActionButton, null, null);
    }

    public ActionDialog(String title, String message, ActionButton posActionButton, ActionButton negActionButton) {
        this(title, message, posActionButton, negActionButton, null);
    }

    /**
     * Every other constructor ends up here, and all fields are final, so a dialog cannot change
     * after it is built.
     */
    public ActionDialog(String title, String message, ActionButton posActionButton, ActionButton negActionButton, ActionButton neuActionButton) {
        super();
        this.title = title;
        this.message = message;
        this.posActionButton = posActionButton;
        this.negActionButton = negActionButton;
        this.neuActionButton = neuActionButton;
    }

    /**
     * Parses {"label": ..., "action": ...} into a button. A button with only a label and a null
     * action, like the exit buttons Lorrivia builds, is still created.
     */
    public static ActionButton buildActionButton(String jsonString) {

        ActionButton actionButton = null;
        try {
            String label = null;
            String action = null;
            JSONObject jsonquest = new JSONObject(jsonString);

            if (jsonquest.has("label")) {
                label = jsonquest.getString("label");
            }

            if (jsonquest.has("action")) {
                action = jsonquest.getString("action");
            }

            // When both keys are missing the object holds nothing usable, so null is returned and
            // the slot is treated as empty.
            if (label != null || action != null) {
                actionButton = new ActionButton(label, action);
            }

        } catch (Exception e) {

        }

        // Null here means either an empty object or a parse failure, because the catch absorbs
        // every exception.
        return actionButton;
    }

    /**
     * Builds a dialog from JSON and returns null if any step of parsing throws, since the catch
     * takes every exception.
     */
    public static ActionDialog buildResponseDialog(String jsonString) {
        ActionDialog actionDialog = null;

        try {
            ActionButton posActionButton = null;
            ActionButton negActionButton = null;
            ActionButton neuActionButton = null;

            JSONObject jsonObject = new JSONObject(jsonString);
            String title = null;

            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            }

            // The message falls back to the title, so {"title":"T"} gives message "T", and a
            // "message" key overrides it.
            String message = title;

            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }

            // Each button value is read as a string, which is the form toJSONString writes, and
            // then reparsed by buildActionButton.
            if (jsonObject.has("posActionButton")) {
                posActionButton = buildActionButton(jsonObject.getString("posActionButton"));
            }

            if (jsonObject.has("negActionButton")) {
                negActionButton = buildActionButton(jsonObject.getString("negActionButton"));
            }

            if (jsonObject.has("neuActionButton")) {
                neuActionButton = buildActionButton(jsonObject.getString("neuActionButton"));
            }

            // The parsed title is not passed on: the dialog gets a null title, and the title only
            // matters as the message fallback.
            actionDialog = new ActionDialog(null, message, posActionButton, negActionButton,
                    neuActionButton);

        } catch (Exception e) {

        }

        return actionDialog;
    }

    /**
     * Only non-null fields are written, so a dialog with just a message comes out as
     * {"message":"..."}.
     */
    private String toJSONString() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (title != null) {
            jsonObject.put("title", title);
        }

        if (message != null) {
            jsonObject.put("message", message);
        }

        // Stored as the button's JSON text, such as "{\"label\":\"OK\"}", which
        // buildResponseDialog parses back.
        if (posActionButton != null) {
            jsonObject.put("posActionButton", posActionButton.toString());
        }

        if (negActionButton != null) {
            jsonObject.put("negActionButton", negActionButton.toString());
        }

        if (neuActionButton != null) {
            jsonObject.put("neuActionButton", neuActionButton.toString());
        }

        return jsonObject.toString();
    }

    public String getMessage() {
        return message;
    }

    public ActionButton getNegActionButton() {
        return negActionButton;
    }

    public ActionButton getNeuActionButton() {
        return neuActionButton;
    }

    public ActionButton getPosActionButton() {
        return posActionButton;
    }

    public String getTitle() {
        return title;
    }

    /**
     * If serialization throws, Object's default text is returned instead, so toString never lets
     * JSONException escape.
     */
    @Override
    public String toString() {
        String jsonString = super.toString();
        try {
            jsonString = toJSONString();
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return jsonString;
    }

    /**
     * The label is the visible text and the action is an uninterpreted string. Lorrivia passes a
     * URL-like action for help and store buttons and null for exit buttons.
     */
    public static class ActionButton {
        private final String label;
        private final String action;

        public ActionButton(String label, String action) {
            super();
            this.label = label;
            this.action = action;
        }

        /**
         * Uses the same keys buildActionButton reads, so a serialized button parses back to the
         * same fields, and null fields are left out.
         */
        private String toJSONString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            if (label != null) {
                jsonObject.put("label", label);
            }

            if (action != null) {
                jsonObject.put("action", action);
            }

            return jsonObject.toString();
        }

        public String getAction() {
            return action;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            String jsonString = super.toString();
            try {
                jsonString = toJSONString();
            } catch (JSONException e) {
                Logger.printStackTrace(e);
            }
            return jsonString;
        }

    }

}
