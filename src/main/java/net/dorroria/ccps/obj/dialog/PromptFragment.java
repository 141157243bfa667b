/*
 * Lets callers read the yes/no answer that a prompt fragment recorded.
 */
package net.dorroria.ccps.obj.dialog;

public interface PromptFragment {
    boolean getPrompt();
}
