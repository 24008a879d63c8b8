// Shows the errorCode and errorMessage of the page's address.
var query = new URLSearchParams(location.search);
document.getElementById("errorCode").textContent = query.get("errorCode");
document.getElementById("errorMessage").textContent = query.get("errorMessage");
