package com.zenvira.library.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zenvira.library.AppResources;

/**
 * Being abstract, this class cannot be instantiated; dialogs are made through Builder.
 */
abstract public class InputDialog {
    /**
     * Receives the field text when the positive button is pressed. It is not called on cancel or
     * any other dismiss.
     */
    public interface InputCallback {
        public void onTextReceived(String text);
    }

    /**
     * Setters only store values. Nothing is applied until create, and each call to create inflates
     * a fresh view. Resource-id setters resolve their strings through the context at call time.
     */
    public static class Builder {
        private String _title = "";
        private String _message = "";
        private String _okButton = "";
        private String _hintText = "";
        private String _defaultText = "";
        private boolean _numericOnly = false;
        private boolean _singleLine = false;
        private int _maxLength = 0;
        private final Context _context;
        private InputCallback _callback;
        private DialogInterface.OnDismissListener _dismissCallback;

        /**
         * Runs posted after setText, so the cursor lands after the default text rather than at the
         * start.
         */
        private void moveCursorToEnd(EditText et) {
            et.setSelection(et.getText().length());
        }

        /**
         * Posted, so focus is requested once the field is attached to the dialog window.
         */
        private static void makeFocusable(EditText et) {
            et.setFocusable(true);
            et.requestFocus();
        }

        /**
         * dialog and which are ignored. The text is read at click time, so edits made in the
         * dialog are delivered. With a null callback nothing is delivered.
         */
        private void deliverText(EditText et, DialogInterface dialog, int which) {
            if (_callback != null) {
                String value = et.getText().toString();
                _callback.onTextReceived(value);
            }
        }

        /**
         * Every resource lookup and the inflation in create need the context, so null is refused
         * up front.
         */
        public Builder(Context context) {
            if (context == null)
                throw new IllegalArgumentException("Context must not be null.");

            _context = context;
        }

        /**
         * Create a new dialog containing a text input with the parameters set on this builder.
         *
         * @return A new dialog you can use with show();
         */
        public Dialog create() {
            View view = View.inflate(_context, AppResources.layout.input_dialog, null);
            EditText inputText = view.findViewById(AppResources.id.inputText);
            inputText.setSingleLine(_singleLine);

            // A length of 0 or less means no limit.
            if (_maxLength > 0) {
                inputText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(_maxLength) });
            }

            // The string setters accept null, so null and empty both mean no hint or default text.
            if (_hintText != null && _hintText.length() > 0) {
                inputText.setHint(_hintText);
            }
            if (_defaultText != null && _defaultText.length() > 0) {
                inputText.setText(_defaultText);
                inputText.post(() -> moveCursorToEnd(inputText));
            }
            // Replaces the default input type, so the keyboard offers number entry only.
            if (_numericOnly) {
                inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            inputText.post(() -> InputDialog.Builder.makeFocusable(inputText));

            // Internal listener to capture set callback
            //-----------------------------------------------------------------
            DialogInterface.OnClickListener clickHandler = (dialog, which) -> deliverText(inputText, dialog, which);

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setTitle(_title);
            builder.setMessage(_message);
            // A null listener means cancel just dismisses the dialog without delivering text.
            builder.setNegativeButton(AppResources.string.cancel, null);
            builder.setPositiveButton(_okButton, clickHandler);
            // The dismiss callback runs however the dialog closes, including after OK.
            builder.setOnDismissListener(_dismissCallback);
            builder.setView(view);

            return builder.create();
        }

        /**
         * Set the default text to be used when showing the dialog.
         * @param defaultText Default string to show
         * @return This builder.
         */
        public Builder setDefaultText(int defaultText) {
            // The string is resolved now, so later configuration changes do not update it.
            _defaultText = _context.getString(defaultText);
            return this;
        }

        /**
         * Set the default text to be used when showing the dialog.
         * @param defaultText Default string to show
         * @return This builder.
         */
        public Builder setDefaultText(String defaultText) {
            _defaultText = defaultText;
            return this;
        }

        /**
         * Set a dismiss callback that will be forwarded to the {@link AlertDialog}
         * @param callback The callback to use for dismiss
         * @return This builder
         */
        public Builder setDismissCallback(DialogInterface.OnDismissListener callback) {
            _dismissCallback = callback;
            return this;
        }

        /**
         * The hint text is a message that appears when the editable text is empty.
         * Use this to provide the default instructions for the types of values this text input is
         * used to supply.
         * @param hintText Hint to show when there is no input
         * @return This builder.
         */
        public Builder setHintText(int hintText) {
            _hintText = _context.getString(hintText);
            return this;
        }

        /**
         * The hint text is a message that appears when the editable text is empty.
         * Use this to provide the default instructions for the types of values this text input is
         * used to supply.
         * @param hintText Hint to show when there is no input
         * @return This builder.
         */
        public Builder setHintText(String hintText) {
            _hintText = hintText;
            return this;
        }

        /**
         * Receive a callback whenever the user presses the OK button of the input dialog.
         * The callback will contain the text they entered.
         *
         * IMPORTANT NOTE: If the user does not press this button or the callback is null, then no
         * callback will be raised.
         * @param callback Callback to receive text
         * @return This builder.
         */
        public Builder setInputCallback(InputCallback callback) {
            _callback = callback;
            return this;
        }

        /**
         * Set a maximum length for the EditText this dialog contains. By default there is no maximum
         * length (0).
         * @param maxLength Maximum number of allowed characters
         * @return This builder.
         */
        public Builder setMaxLength(int maxLength) {
            _maxLength = maxLength;
            return this;
        }

        /**
         * Set the message to display
         * @param message A string message to show
         * @return This builder.
         */
        public Builder setMessage(int message) {
            _message = _context.getString(message);
            return this;
        }

        /**
         * Set the message to display
         * @param message A string message to show
         * @return This builder.
         */
        public Builder setMessage(String message) {
            _message = message;
            return this;
        }

        /**
         * Set the requirement where this input must be a string of numbers (cannot contain letters).
         * @param numericOnly True to make this input numbers only. Default is false.
         * @return This builder.
         */
        public Builder setNumeric(boolean numericOnly) {
            _numericOnly = numericOnly;
            return this;
        }

        /**
         * Change the text of the OK button of the dialog.
         * @param okButton Text to show on the ok button.
         * @return This builder.
         */
        public Builder setOkButton(int okButton) {
            _okButton = _context.getString(okButton);
            return this;
        }

        /**
         * Change the text of the OK button of the dialog.
         * @param okButton Text to show on the ok button.
         * @return This builder.
         */
        public Builder setOkButton(String okButton) {
            _okButton = okButton;
            return this;
        }

        /**
         * Force the input dialog to only receive one line of text.
         * @param singleLine True to enable single line input only.
         * @return This builder.
         */
        public Builder setSingleLine(boolean singleLine) {
            _singleLine = singleLine;
            return this;
        }

        /**
         * Set the title of the dialog
         * @param title String to show
         * @return This builder.
         */
        public Builder setTitle(int title) {
            _title = _context.getString(title);
            return this;
        }

        /**
         * Set the title of the dialog
         * @param title String to show
         * @return This builder.
         */
        public Builder setTitle(String title) {
            _title = title;
            return this;
        }
    }

}
