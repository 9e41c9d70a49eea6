// Stand-in for Baidu location's BDLocation: one fix with its address parts (province, city, district).
package com.baidu.location;

public class BDLocation {
    private final String province;
    private final String city;
    private final String district;

    BDLocation(String province, String city, String district) {
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public boolean hasAddr() {
        return province != null || city != null || district != null;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
