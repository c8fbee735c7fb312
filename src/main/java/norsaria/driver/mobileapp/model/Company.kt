/*
 * Groups the CompanyItem data class, which pairs a company's id with its name.
 */
package norsaria.driver.mobileapp.model

/** The companies a driver works for, as the login lists them. */
class Company {
    data class CompanyItem(val companyId: Int, val companyName: String)
}
