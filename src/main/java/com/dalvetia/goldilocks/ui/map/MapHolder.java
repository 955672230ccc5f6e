/*
 * Groups two map holder types: an empty Placeholder class and a Wrapper that carries one Flight.
 */
package com.dalvetia.goldilocks.ui.map;

import com.dalvetia.goldilocks.models.flight.Flight;

public interface MapHolder
{
    class Placeholder { }

    class Wrapper
    {
        public final Flight target;

        public Wrapper(Flight flight) {
            this.target = flight;
        }
    }
}
