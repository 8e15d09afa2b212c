package com.sellero.driver.entities;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A driver vehicle inspection report. A Java bean, because callers read it both as Kotlin
 * properties (dvir.isSafe, dvir.defects) and through its accessors (dvir.isSafe(),
 * dvir.getOdometer()). Room keeps it in the Dvir table and its defects in the Defect table; Moshi
 * reads and writes the fields under the names given here.
 */
public class Dvir {
    @Json(name = "dvir_id") private String id = "";
    @Json(name = "vehicle_id") private String vehicleId = "";
    @Json(name = "created_by") private String createdBy = "";
    private boolean safe;
    @Json(name = "pre_trip") private boolean pretrip;
    @Json(name = "start_date") private Date startDate = new Date();
    @Json(name = "end_date") private Date endDate = new Date();
    private String odometer = "";
    @Json(name = "inspection_notes") private String inspectionNotes = "";
    @Json(name = "approval_notes") private String approvalNotes = "";
    @Json(name = "approved_by") private String approvedBy = "";
    @Json(name = "approved_date") private Date approvedDate;
    private boolean trailer;
    private String shipment = "";
    @Json(name = "trailer_name") private String trailerName = "";
    private List<Defect> defects = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getVehicleId() { return vehicleId; }
    public void setVehicleId(String vehicleId) { this.vehicleId = vehicleId; }
    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
    public boolean isSafe() { return safe; }
    public void setSafe(boolean safe) { this.safe = safe; }
    public boolean isPreTrip() { return pretrip; }
    public void setPreTrip(boolean pretrip) { this.pretrip = pretrip; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public String getOdometer() { return odometer; }
    public void setOdometer(String odometer) { this.odometer = odometer; }
    public String getInspectionNotes() { return inspectionNotes; }
    public void setInspectionNotes(String inspectionNotes) { this.inspectionNotes = inspectionNotes; }
    public String getApprovalNotes() { return approvalNotes; }
    public void setApprovalNotes(String approvalNotes) { this.approvalNotes = approvalNotes; }
    public String getApprovedBy() { return approvedBy; }
    public void setApprovedBy(String approvedBy) { this.approvedBy = approvedBy; }
    public Date getApprovedDate() { return approvedDate; }
    public void setApprovedDate(Date approvedDate) { this.approvedDate = approvedDate; }
    public boolean isTrailer() { return trailer; }
    public void setTrailer(boolean trailer) { this.trailer = trailer; }
    public String getShipment() { return shipment; }
    public void setShipment(String shipment) { this.shipment = shipment; }
    public String getTrailerName() { return trailerName; }
    public void setTrailerName(String trailerName) { this.trailerName = trailerName; }
    public List<Defect> getDefects() { return defects; }
    public void setDefects(List<Defect> defects) { this.defects = defects; }

    public boolean getHasDefects() {
        return !defects.isEmpty();
    }

    /**
     * Not safe and still holding a defect whose repair is not approved.
     */
    public boolean isUnsafe() {
        if (safe) return false;
        for (Defect defect : defects) {
            if (!defect.isRepairApproved()) return true;
        }
        return false;
    }

    /**
     * The defects, one a line, then the inspection notes.
     */
    public String getDetails() {
        StringBuilder details = new StringBuilder();
        for (Defect defect : defects) {
            details.append(defect).append(" - ").append(defect.getSubDefectName()).append('\n');
        }
        return details.append(inspectionNotes).toString().trim();
    }

    /**
     * Signs the report off now in the name of the given user.
     */
    public void approve(User user) {
        approvedDate = new Date();
        approvedBy = user != null ? user.getFullName() : "Unknown Driver";
    }
}
