/*
 * Small command types: CommandProcessor handles a command id with its arguments and returns a
 * CommandResult holding an int code and optional data.
 */
package com.renlalin.vpnsdk;

import java.util.Map;

public class SDKClasses {
    /**
     * A non-static inner class, so creating one needs an enclosing SDKClasses object.
     */
    public class SDKCommand {
        int cmd;
        Map<String, Object> data;
    }

    public interface CommandProcessor {
        CommandResult onRun(int id, Object[] args);
    }


    public static class CommandResult {
        private int result;
        private Object data;

        /**
         * Leaves data null.
         */
        public CommandResult(int result) {
            this.result = result;
            this.data = null;
        }

        public CommandResult(int result, Object data) {
            this.result = result;
            this.data = data;
        }

        public int getResult() {
            return result;
        }

        public Object getData() {
            return data;
        }
    }
}
