package com.solrirel.xqb.bean;

import java.util.List;

/**
 * A province and its cities, as listed in assets/province_city.json.
 */
public class Province {

    private String name;
    private List<City> citys;

    public String getName() {
        return name;
    }

    public List<City> getCitys() {
        return citys;
    }

    public static class City {

        private String name;

        public String getName() {
            return name;
        }
    }
}
