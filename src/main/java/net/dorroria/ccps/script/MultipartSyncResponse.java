/*
 * Adds two integer ids, set once in the constructor, to the base sync response fields; this class
 * declares no accessors for them.
 */
package net.dorroria.ccps.script;

final class MultipartSyncResponse extends ServerSyncResponse {

    private int inspectedEquipmentDeficiencyId;
    private int newInspectedEquipmentDeficiencyFilesId;

    public MultipartSyncResponse(ResponseCodeType responseCode, String requestId, String message, String dataType,
            int inspectedEquipmentDeficiencyId, int newInspectedEquipmentDeficiencyFilesId) {
        super(responseCode, requestId, message, dataType);
        this.inspectedEquipmentDeficiencyId = inspectedEquipmentDeficiencyId;
        this.newInspectedEquipmentDeficiencyFilesId = newInspectedEquipmentDeficiencyFilesId;
    }

}
