/*
 * Mutable record of one past ride, filled field by field through setters. Getters read back the
 * id, the driver's name and phone, the plate, the pickup neighbourhood, both pickup streets, the
 * pickup reference and the creation time, under names that differ from the fields. Photo, city,
 * cooperative, destination and rating are stored but have no getter.
 */
package data.model;

/**
 * One ride of the customer's history: the driver, the vehicle and the pickup place.
 */
public class HistoryItem {
    private String id;
    private String driverName;
    private String driverPhoto;
    private String vehiclePlate;
    private String cityName;
    private String vehicleCooperative;
    private String startNeighborhood;
    private String startStreet1;
    private String startStreet2;
    private String startReference;
    private String destinationNeighborhood;
    private String destinationStreet1;
    private String destinationStreet2;
    private String destinationReference;
    /**
     * A primitive int, so it reads 0 when never set, while createdAt stays null in that case.
     */
    private int rating;
    private String ratingReview;
    /**
     * Boxed, so getTimestamp returns null until setCreatedAt runs; the setter takes a primitive
     * long and never stores null.
     */
    private Long createdAt;
    private String driverPhone;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    /**
     * Returns the driver's name, not the customer's.
     */
    public String getName() { return driverName; }
    public void setDriverName(String driverName) { this.driverName = driverName; }
    public void setDriverPhoto(String driverPhoto) { this.driverPhoto = driverPhoto; }
    public String getPlate() { return vehiclePlate; }
    public void setVehiclePlate(String vehiclePlate) { this.vehiclePlate = vehiclePlate; }
    public void setCityName(String cityName) { this.cityName = cityName; }
    public void setVehicleCooperative(String vehicleCooperative) { this.vehicleCooperative = vehicleCooperative; }
    /**
     * Returns only the pickup neighbourhood, not a full address with streets.
     */
    public String getAddress() { return startNeighborhood; }
    public void setStartNeighborhood(String startNeighborhood) { this.startNeighborhood = startNeighborhood; }
    public String getFirstStreet() { return startStreet1; }
    public void setStartStreet1(String startStreet1) { this.startStreet1 = startStreet1; }
    public String getSecondStreet() { return startStreet2; }
    public void setStartStreet2(String startStreet2) { this.startStreet2 = startStreet2; }
    /**
     * Returns the pickup reference note.
     */
    public String getDetails() { return startReference; }
    public void setStartReference(String startReference) { this.startReference = startReference; }
    public void setDestinationNeighborhood(String destinationNeighborhood) { this.destinationNeighborhood = destinationNeighborhood; }
    public void setDestinationStreet1(String destinationStreet1) { this.destinationStreet1 = destinationStreet1; }
    public void setDestinationStreet2(String destinationStreet2) { this.destinationStreet2 = destinationStreet2; }
    public void setDestinationReference(String destinationReference) { this.destinationReference = destinationReference; }
    public void setRating(int rating) { this.rating = rating; }
    public void setRatingReview(String ratingReview) { this.ratingReview = ratingReview; }
    public Long getTimestamp() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    /**
     * Returns the driver's phone.
     */
    public String getPhone() { return driverPhone; }
    public void setDriverPhone(String driverPhone) { this.driverPhone = driverPhone; }
}
