/*
 * Runs one API request with the distributor repository, backend URL and token; failures are thrown
 * as ApiException4.
 */
package app.live;

public interface RequestExecutor {

    Object execute(DistributorApi distributorRepository, String str,
            String str2) throws ApiException4;
}
