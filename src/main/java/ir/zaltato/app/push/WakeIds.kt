package ir.zaltato.app.push

object WakeIds {
    /**
     * For `alertId`, key[lastIndex - 2] is 't', a letter, so it counts; bare `Id` matches the
     * first check.
     */
    fun isIdField(key: String): Boolean =
        key.equals("id", ignoreCase = true) ||
            key.equals("ids", ignoreCase = true) ||
            key.endsWith("_id", ignoreCase = true) ||
            // camelCase trailing "Id" (e.g. `alertId`) without matching words
            // that merely end in the letters "id" (e.g. "valid").
            (key.length > 2 && key.endsWith("Id") && key[key.lastIndex - 2].isLetter())
}
