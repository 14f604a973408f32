package de.fentelix.android.pawserver.util;

import bsh.EvalError;
import bsh.Interpreter;

/**
 * Runs the server's BeanShell scripts.
 */
public class BeanShell {

    /**
     * @return the value of the script's last statement
     */
    public static Object executeScript(String script) throws EvalError {
        return new Interpreter().eval(script);
    }
}
