/*
 * Holds one string per locale key, picks the best match for the device locale, then expands inline
 * scripts written between braces. Values come in through addI18NString or setValueInDefaultLocal,
 * and getValue resolves the locale once, keeping the result in localizedString until the next
 * setValue. The static getPossibleScriptStringValue scans for unescaped braces, runs each
 * outermost braced section as a returnable script with the given self, and puts its result in
 * place. Compiled scripts are cached by their source text and shared by all instances.
 */
package net.dorroria.ccps.obj;

import java.util.HashMap;
import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;

public final class Text
{
    /**
     * Shared by every Text and by each caller of getPossibleScriptStringValue, and keyed by the
     * exact text between the outer braces. Each distinct script is wrapped in a CacheableScript
     * once and then reused; entries are never removed.
     */
    private static HashMap<String, CacheableScript> INLINE_SCRIPT_CACHE = new HashMap<>();

    /**
     * Locale-resolved text before script expansion; null means getValue must resolve it again.
     */
    private String localizedString;

    private HashMap<String, String> i18nStrings;

    /**
     * While true, getValue runs the script scan; once a scan returns the same string object, later
     * calls return the cached text directly.
     */
    private boolean isPossibleScript;

    public Text()
    {
        this.localizedString = null;
        this.isPossibleScript = true;
        this.i18nStrings = new HashMap<>();
    }

    /**
     * The language string is used as given, so getValue chooses it only if it matches one of the
     * key shapes getValue builds.
     */
    public final void addI18NString(I18NString i18nString)
    {
        this.setValue(i18nString.language, i18nString.value);
    }

    public final void setValueInDefaultLocal(String value)
    {
        // Locale.toString gives forms such as fr_CA, which match the language_country key that
        // getValue builds for that locale.
        this.setValue(Locale.getDefault().toString(), value);
    }

    private void setValue(String language, String value)
    {
        // Resetting both fields makes the next getValue resolve the locale and scan for scripts
        // again; a second value for the same key replaces the first.
        this.i18nStrings.put(language, value);
        this.localizedString = null;
        this.isPossibleScript = true;
    }

    @ScriptCallable
    public final String getValue()
    {
        return this.getValue(null);
    }

    public final String getValue(Object self)
    {
        if (this.localizedString == null)
        {
            if (this.i18nStrings != null && this.i18nStrings.size() > 0)
            {
                Locale deviceLocale = Locale.getDefault();

                // Tried most specific first: language_country_variant, language_country,
                // language__variant, language, _country_variant, then en. For fr_CA with no
                // variant, the keys are fr_CA_, fr_CA, fr__, fr and _CA_.
                String lvcKey = deviceLocale.getLanguage() + "_" + deviceLocale.getCountry() + "_" + deviceLocale.getVariant();
                if (this.i18nStrings.containsKey(lvcKey))
                {
                    this.localizedString = this.i18nStrings.get(lvcKey);
                }
                else
                {
                    String lcKey = deviceLocale.getLanguage() + "_" + deviceLocale.getCountry();
                    if (this.i18nStrings.containsKey(lcKey))
                    {
                        this.localizedString = this.i18nStrings.get(lcKey);
                    }
                    else
                    {
                        String lvKey = deviceLocale.getLanguage() + "__" + deviceLocale.getVariant();
                        if (this.i18nStrings.containsKey(lvKey))
                        {
                            this.localizedString = this.i18nStrings.get(lvKey);
                        }
                        else
                        {
                            String lKey = deviceLocale.getLanguage();
                            if (this.i18nStrings.containsKey(lKey))
                            {
                                this.localizedString = this.i18nStrings.get(lKey);
                            }
                            else
                            {
                                String cvKey = "_" + deviceLocale.getCountry() + "_" + deviceLocale.getVariant();
                                if (this.i18nStrings.containsKey(cvKey))
                                {
                                    this.localizedString = this.i18nStrings.get(cvKey);
                                }
                                else
                                {
                                    if (this.i18nStrings.containsKey("en"))
                                    {
                                        this.localizedString = this.i18nStrings.get("en");
                                    }
                                    else
                                    {
                                        // With no matching key and no en entry, whichever value
                                        // the HashMap iterates first is used, shown between $$_
                                        // and _$$.
                                        this.localizedString = "$$_" + this.i18nStrings.values().toArray()[0].toString() + "_$$";
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An empty map or a null stored value yields an empty string, so the lookup is not
            // repeated on the next call.
            if (this.localizedString == null)
            {
                this.localizedString = "";
            }
        }
        if (this.isPossibleScript)
        {
            String result = getPossibleScriptStringValue(self, this.localizedString);
            // This compares references. The scan returns the very same string only when it has no
            // brace, so such text skips the scan from then on, while text with braces is evaluated
            // again on every call.
            this.isPossibleScript = (result != this.localizedString);
            return result;
        }
        else
        {
            return this.localizedString;
        }
    }

    /**
     * Expands every outermost braced script by running it with self and inserting its result's
     * toString; a null result inserts nothing, so Hi {x}! with a null result gives Hi !. A null
     * value, or one with no brace, is returned as the same object.
     */
    public static String getPossibleScriptStringValue(Object self, String value)
    {
        if (value != null && value.contains("{"))
        {
            // Turns each backslash, backslash, n sequence into a real newline before the scan.
            value = value.replace("\\\\n", "\n");

            // Any character other than a backslash works here, so the first character is never
            // treated as escaped.
            char prevChar = 'A';
            int depth = 0;
            StringBuilder buffer = null;
            StringBuilder result = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                // A brace that follows a backslash is plain text and keeps its backslash until the
                // final replace. Only the outermost brace starts a new buffer; inner braces become
                // part of the script text.
                if (c == '{' && prevChar != '\\')
                {
                    if (++depth == 1)
                    {
                        buffer = new StringBuilder();
                    }
                    else
                    {
                        if (buffer != null)
                        {
                            buffer.append(c);
                        }
                        else
                        {
                            result.append(c);
                        }
                    }
                }
                else if (c == '}' && prevChar != '\\')
                {
                    // A closing brace outside any script is copied as literal text.
                    if (depth == 0)
                    {
                        result.append(c);
                    }
                    else if (--depth == 0 && buffer != null)
                    {
                        String script = buffer.toString();
                        CacheableScript cachedScript = INLINE_SCRIPT_CACHE.get(script);
                        if (cachedScript == null)
                        {
                            cachedScript = new CacheableScript(script);
                            INLINE_SCRIPT_CACHE.put(script, cachedScript);
                        }
                        Object scriptResult = ScriptRunner.runReturnableScript(cachedScript, self);
                        if (scriptResult != null)
                        {
                            result.append(scriptResult.toString());
                        }
                    }
                    else
                    {
                        if (buffer != null)
                        {
                            buffer.append(c);
                        }
                    }
                }
                else
                {
                    // Characters inside braces go to the script text, so text after an opening
                    // brace that is never closed does not appear in the result.
                    if (depth > 0 && buffer != null)
                    {
                        buffer.append(c);
                    }
                    else
                    {
                        result.append(c);
                    }
                }
                prevChar = c;
            }
            // Drops the backslash from escaped braces, turning backslash-brace pairs back into
            // plain braces, including any that came from script results.
            return result.toString().replace("\\{", "{").replace("\\}", "}");
        }
        else
        {
            return value;
        }
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
