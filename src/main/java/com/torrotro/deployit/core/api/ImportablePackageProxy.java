/*
 * Client interface for /importablePackages that lists the packages the server can import. It
 * starts imports in one of three ways: by server-side file name, by URL, or from an uploaded
 * multipart file. Each import reply carries a RepositoryObject.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.FileUpload;
import com.torrotro.deployit.core.api.dto.ImportablePackages;
import com.torrotro.deployit.core.api.dto.RepositoryObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;
import org.jboss.resteasy.annotations.providers.multipart.MultipartForm;

import static javax.ws.rs.core.MediaType.APPLICATION_XML;

@Path("/importablePackages")
@Consumes(APPLICATION_XML)
@Produces(APPLICATION_XML)
public interface ImportablePackageProxy {

	@GET()
	@ClientResponseType(entityType = ImportablePackages.class)
    public Response list();
	
	/**
	 * The file segment matches slashes too, so a nested name such as a/b/pkg arrives whole in
	 * fileName.
	 */
	@POST()
	@Path("import/{file:.*?}")
	@ClientResponseType(entityType = RepositoryObject.class)
    public Response importPackage(@PathParam("file") String fileName);
	
	/**
	 * The URL string is the raw request body, sent under the interface-level XML media type.
	 */
	@POST()
	@Path("import-url")
	@ClientResponseType(entityType = RepositoryObject.class)
    public Response importPackageFromUrl(String urlString);
	
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@POST()
	@Path("import-uploaded/{file:.*?}")
	@ClientResponseType(entityType = RepositoryObject.class)
    public Response importUploadedPackage(@PathParam("file") String fileName, @MultipartForm FileUpload fileUpload);
}
